/*
 * Tests the database and the repositories built on it, using an in-memory database except in the
 * migration test, which works on a real file. Two mutable flows provide the active profile and the
 * active source. A test switches profile or source by setting their value, and later reads follow
 * it; a null source applies no source filter. The widget hook only counts favourite notifications.
 * seed fills a fixed set of two sources with categories, channels, programmes, VOD and episodes,
 * and the expected lists in the tests are traced from its ids, orders and times.
 */
package com.elredex.core.database

import androidx.paging.PagingSource
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import com.elredex.core.database.entity.CategoryImport
import com.elredex.core.database.entity.ChannelImport
import com.elredex.core.database.entity.EpgProgramEntity
import com.elredex.core.database.entity.EpisodeEntity
import com.elredex.core.database.entity.ProfileEntity
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.repository.ActiveProfileIdSource
import com.elredex.core.database.repository.ActiveSourceIdSource
import com.elredex.core.database.repository.LiveRepository
import com.elredex.core.database.repository.ReminderRepository
import com.elredex.core.database.repository.SearchRepository
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.database.repository.VodPageQuery
import com.elredex.core.database.repository.VodRepository
import com.elredex.core.model.CatchupType
import com.elredex.core.model.ContentKind
import com.elredex.core.model.DownloadState
import com.elredex.core.model.OfflineDownload
import com.elredex.core.model.ProgressType
import com.elredex.core.model.Reminder
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.model.WatchProgress
import com.elredex.core.model.WidgetUpdater
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DatabaseTest {

    /**
     * Each test instance gets its own empty in-memory database, which close releases after the
     * test.
     */
    private val db = C0reDatabase.inMemory()
    private val profile = MutableStateFlow(1L)
    /**
     * With null, live and search queries cover every source; seed's two sources both appear until
     * a test sets one.
     */
    private val source = MutableStateFlow<Long?>(null)
    private val activeProfile = object : ActiveProfileIdSource { override val activeProfileId = profile }
    private val activeSource = object : ActiveSourceIdSource {
        override val activeSourceId = source
        override val currentSourceId: Long? get() = source.value
    }
    private var widgetCalls = 0
    /**
     * Counts every call, so the live test can check how many favourite notifications were sent.
     */
    private val widget = object : WidgetUpdater { override suspend fun favoritesChanged() { widgetCalls++ } }
    private val sources = SourceRepository(db.sourceDao())
    private val live = LiveRepository(db.categoryDao(), db.channelDao(), db.epgDao(), db.favoriteDao(), activeProfile, activeSource, widget)
    private val vod = VodRepository(db.vodDao(), db.watchProgressDao(), activeSource)

    @AfterEach
    fun close() = db.close()

    /**
     * Every config carries id 99, yet add returns different ids for a and b, so the id given here
     * is not the one stored.
     */
    private fun config(name: String) = SourceConfig(id = 99, name = name, type = SourceType.M3U, url = "http://127.0.0.1/$name.m3u", createdAt = 1)

    private fun channel(id: Long, sourceId: Long, category: Long?, name: String, order: Int, epg: String? = null) = ChannelImport(
        id, sourceId, category, "r$id", name, order, null, "http://127.0.0.1/live/$id.ts", epg, "Gruppe",
        CatchupType.NONE, 0, null, order, 1, userAgent = "UA$id", referrer = null,
    )

    private fun program(id: Long, epg: String, start: Long, end: Long, title: String, sport: Boolean = false) =
        EpgProgramEntity(id, 1, epg, start, end, title, null, null, null, null, null, sport, false, 1)

    /**
     * Every item is placed in category 20 and carries the same user agent and referrer, which the
     * header lookups return.
     */
    private fun movie(id: Long, sourceId: Long, title: String, addedAt: Long, kind: ContentKind = ContentKind.MOVIE) = VodItemEntity(
        id, sourceId, 20, "v$id", kind, title, null, null, null, 2020, null, "Drama", null,
        "http://127.0.0.1/movie/$id.mkv", "mkv", addedAt, 1, userAgent = "VodUA", referrer = "http://ref/",
    )

    /** Source 1 with two live categories, three channels, programmes and VOD; source 2 with one channel. */
    private fun seed(): Pair<Long, Long> = runBlocking {
        val a = sources.add(config("a"))
        val b = sources.add(config("b"))
        // Sport has the lower sort value, so categories() lists it before News until the
        // categories are reordered.
        db.categoryDao().upsertImports(listOf(
            CategoryImport(10, a, "news", "News", ContentKind.LIVE, 1, 1),
            CategoryImport(11, a, "sport", "Sport", ContentKind.LIVE, 0, 1),
            CategoryImport(20, a, "films", "Filme", ContentKind.MOVIE, 0, 1),
        ))
        // Channel 4 belongs to source b and has no category, but shares the guide id ard with
        // channel 2, which makes it channel 2's alternative.
        db.channelDao().upsertImports(listOf(
            channel(1, a, 10, "Tagesschau 24", 2, "ts24"),
            channel(2, a, 10, "Das Erste", 1, "ard"),
            channel(3, a, 11, "Sport 1", 1, "sport1"),
            channel(4, b, null, "Das Erste HD", 1, "ard"),
        ))
        // For ard, one programme runs from 1_000 to 2_000 and the next from 2_000 to 3_000; the
        // sport programme runs from 1_500 to 4_000. The now, window and search checks are traced
        // from these bounds.
        db.epgDao().upsertAll(listOf(
            program(100, "ard", 1_000, 2_000, "Tagesschau"),
            program(101, "ard", 2_000, 3_000, "Tatort Münster"),
            program(102, "sport1", 1_500, 4_000, "Bundesliga live", sport = true),
        ))
        // The addedAt values 10, 30 and 20 give the recently-added order Nosferatu, Faust,
        // Metropolis; the series is added at 5 and has a different kind.
        db.vodDao().upsertAll(listOf(
            movie(200, a, "Metropolis", 10), movie(201, a, "Nosferatu", 30), movie(202, a, "Faust", 20),
            movie(300, a, "Tatort", 5, ContentKind.SERIES),
        ))
        // Episodes are inserted in reverse order, so the ascending result below comes from the
        // query and not from the insert order.
        db.vodDao().upsertEpisodes(listOf(
            EpisodeEntity(302, 300, a, "e2", 1, 2, "Folge 2", null, "http://127.0.0.1/e2.mp4", null, null, null, null),
            EpisodeEntity(301, 300, a, "e1", 1, 1, "Folge 1", null, "http://127.0.0.1/e1.mp4", null, null, null, null),
        ))
        a to b
    }

    @Test
    fun `a database file survives reopening and a version 6 file is migrated`() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("db").toFile()
        val file = dir.resolve("sub/${C0reDatabase.NAME}")
        // The database file is opened inside a folder that does not exist yet, and opening it
        // still works.
        var first = C0reDatabase.open(file)
        val id = SourceRepository(first.sourceDao()).add(config("kept"))
        first.profileDao().update(1, "Familie", false)
        first.close()

        // Turn the file into a version 6 database: no per-stream header columns.
        BundledSQLiteDriver().open(file.path).apply {
            listOf("channels", "vod_items").forEach { t ->
                execSQL("ALTER TABLE $t DROP COLUMN userAgent")
                execSQL("ALTER TABLE $t DROP COLUMN referrer")
            }
            execSQL("PRAGMA user_version = 6")
            close()
        }
        first = C0reDatabase.open(file)
        assertEquals("kept", first.sourceDao().getById(id)?.name)
        assertEquals("Familie", first.profileDao().getById(1)?.name)
        first.channelDao().upsertImports(listOf(channel(1, id, null, "Neu", 0)))
        // Headers written after the migration can be read back, so the migration restored the
        // dropped columns.
        assertEquals("UA1", first.vodDao().channelHeadersByUrl(id, "http://127.0.0.1/live/1.ts")?.userAgent)
        // After the migration, search finds the newly inserted channel by prefix.
        assertEquals(listOf("Neu"), first.searchDao().searchChannels("neu*", 5, null).map { it.name })
        first.close()
        dir.deleteRecursively()

        // A fresh database starts with one profile named Default.
        assertEquals(listOf("Default"), db.profileDao().getAll().map { it.name })
    }

    @Test
    fun `live channels, categories, favourites and locks`() = runBlocking<Unit> {
        val (a, b) = seed()
        // Channels within a category come in their order value, so Das Erste (1) comes before
        // Tagesschau 24 (2).
        assertEquals(listOf("Das Erste", "Tagesschau 24"), live.channels(10).first().map { it.name })
        assertEquals(listOf("Sport", "News"), live.categories().first().map { it.name })

        live.reorderCategories(listOf(10, 11))
        // The new name is stored trimmed of surrounding spaces, as displayName shows.
        live.renameCategory(10, "  Nachrichten ")
        live.setCategoryHidden(11, true)
        // Hidden categories are left out unless includeHidden is set, and the order follows the
        // reordered list.
        assertEquals(listOf("Nachrichten"), live.categories().first().map { it.displayName })
        assertEquals(listOf("Nachrichten", "Sport"), live.categories(includeHidden = true).first().map { it.displayName })
        live.setCategoryLocked(10, true)
        assertEquals(setOf(10L), live.lockedCategoryIds().first())

        // toggleFavorite returns true when it adds a favourite and false for an unknown channel or
        // when it removes one.
        assertTrue(live.toggleFavorite(3))
        assertTrue(live.toggleFavorite(1))
        assertFalse(live.toggleFavorite(999))
        // Favourites come back in the order they were added.
        assertEquals(listOf(3L, 1L), live.favorites().first().map { it.id })
        profile.value = 2
        db.profileDao().insert(ProfileEntity(2, "Kinder", true))
        // Favourites are kept per profile, so profile 2 starts with none.
        assertTrue(live.favorites().first().isEmpty())
        assertTrue(live.toggleFavorite(4))
        profile.value = 1
        assertFalse(live.toggleFavorite(3))
        assertEquals(listOf(1L), live.favoriteIds().first().toList())
        assertEquals(6, widgetCalls)

        live.setChannelHidden(2, true)
        // Channel 2 is hidden, and channel 3 disappears with its hidden category; with no active
        // source, channels from both sources are listed.
        assertEquals(listOf("Das Erste HD", "Tagesschau 24"), live.visibleChannels().first().map { it.name })
        source.value = b
        assertEquals(listOf("Das Erste HD"), live.visibleChannels().first().map { it.name })
        // Favourite flags follow the active profile even when the channel's source is not the
        // active one.
        assertTrue(live.getChannel(1)!!.isFavorite)
        assertEquals(listOf(4L), live.alternativesFor(live.getChannel(2)!!).map { it.id })
        // channelForEpgId answers with source a's channel even while source b is active.
        assertEquals(a, live.channelForEpgId("ard")?.sourceId)
    }

    @Test
    fun `now and next, programmes in a window and sports events`() = runBlocking<Unit> {
        seed()
        assertEquals(mapOf("ard" to "Tagesschau", "sport1" to "Bundesliga live"),
            live.nowPlaying(listOf("ard", "sport1", "ard", "none"), 1_800).mapValues { it.value.title })
        // At 2_000 the first programme has ended and the programme that starts exactly then counts
        // as upcoming.
        assertEquals(listOf("Tatort Münster"), live.upcoming("ard", 2_000).first().map { it.title })
        // The window from 1_900 to 2_500 overlaps both ard programmes.
        val window = live.programsInWindow(listOf("ard", "sport1"), 1_900, 2_500)
        assertEquals(listOf("Tagesschau", "Tatort Münster"), window["ard"]!!.map { it.title })
        assertEquals(listOf("Tagesschau"), live.pastPrograms("ard", 0, 2_000).map { it.title })

        live.toggleFavorite(3)
        // The sport programme starts at 1_500, inside the window from 1_000 to 2_000; the result
        // carries the channel with its favourite flag and user agent.
        val sports = live.sportEvents(nowMs = 1_000, horizonMs = 1_000).first()
        assertEquals(listOf("Bundesliga live" to "Sport 1"), sports.map { it.program.title to it.channel.name })
        assertTrue(sports.single().channel.isFavorite)
        assertEquals("UA3", sports.single().channel.userAgent)
        // At 5_000 the sport programme has already ended at 4_000, so no event is returned.
        assertTrue(live.sportEvents(nowMs = 5_000, horizonMs = 1_000).first().isEmpty())
    }

    @Test
    fun `vod paging, recently added, episodes and stream headers`() = runBlocking<Unit> {
        val (a, b) = seed()
        assertEquals(listOf("Nosferatu", "Faust", "Metropolis"), vod.recentlyAdded(ContentKind.MOVIE).first().map { it.title })
        source.value = b
        // Source b has no VOD, so setting it as the active source empties the list.
        assertTrue(vod.recentlyAdded(ContentKind.MOVIE).first().isEmpty())
        source.value = a

        val paging = vod.pagingSource(VodPageQuery.RecentlyAdded(ContentKind.MOVIE))
        // A refresh with load size 2 returns the two newest items, and appending from nextKey
        // returns the rest; the series is left out because only movies are queried.
        val page = paging.load(PagingSource.LoadParams.Refresh(null, 2, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf(201L, 202L), page.data.map { it.id })
        val next = paging.load(PagingSource.LoadParams.Append(page.nextKey!!, 2, false)) as PagingSource.LoadResult.Page
        assertEquals(listOf(200L), next.data.map { it.id })
        val excluding = vod.pagingSource(VodPageQuery.RecentlyAdded(ContentKind.MOVIE, setOf(20L)))
        // Excluding category 20 excludes every seeded movie, so the page is empty.
        assertTrue((excluding.load(PagingSource.LoadParams.Refresh(null, 5, false)) as PagingSource.LoadResult.Page).data.isEmpty())
        // Listing by category includes the series and sorts by title.
        assertEquals(listOf("Faust", "Metropolis", "Nosferatu", "Tatort"), vod.byCategory(20).first().map { it.title })

        assertEquals(listOf(1, 2), vod.episodes(300).first().map { it.episode })
        assertEquals("Folge 1", vod.getEpisode(301)?.title)
        assertEquals("VodUA" to "http://ref/", vod.getItem(200)?.let { it.userAgent to it.referrer })
        val headers = db.vodDao().vodHeadersByUrl(a, "http://127.0.0.1/movie/200.mkv")
        assertEquals("VodUA" to "http://ref/", headers?.let { it.userAgent to it.referrer })
        // The channel header lookup finds nothing for a movie address, so the two lookups stay
        // apart.
        assertNull(db.vodDao().channelHeadersByUrl(a, "http://127.0.0.1/movie/200.mkv"))
    }

    @Test
    fun `search finds channels, programmes and vod`() = runBlocking<Unit> {
        val (a, b) = seed()
        val search = SearchRepository(db.searchDao(), activeSource)
        // At 1_500 the Tatort Münster programme has not ended yet, so it is found; the series
        // subtitle joins year and genre.
        val all = search.search("tatort", nowMs = 1_500)
        assertEquals(listOf("Tatort Münster"), all.programs.map { it.title })
        assertEquals(listOf("Tatort"), all.series.map { it.title })
        assertEquals(listOf("2020 · Drama"), all.series.map { it.subtitle })
        // Matching ignores case, and with no active source the channels of both sources are found.
        assertEquals(listOf(2L, 4L), search.search("ERSTE", 0).channels.map { it.id }.sorted())
        // At 9_000 the programme has ended, so search no longer returns it.
        assertTrue(search.search("tatort", nowMs = 9_000).programs.isEmpty())
        assertEquals(listOf("Metropolis"), search.search("metro", 0).movies.map { it.title })
        source.value = b
        assertEquals(listOf(4L), search.search("erste", 0).channels.map { it.id })
        // A query of spaces only finds nothing.
        assertTrue(search.search("  ", 0).channels.isEmpty())
        assertEquals(a, db.sourceDao().getById(a)?.id)
    }

    @Test
    fun `watch progress, reminders and downloads`() = runBlocking<Unit> {
        val key = WatchProgress.keyFor(ProgressType.MOVIE, 200)
        val progress = WatchProgress(key, ProgressType.MOVIE, 200, "Metropolis", null, "u", 60_000, 600_000, 5)
        db.watchProgressDao().upsert(progress.asEntity(profileId = 1))
        db.watchProgressDao().upsert(progress.copy(contentKey = "EPISODE:7", updatedAt = 9, isCompleted = true).asEntity(1))
        // The completed episode entry is left out of continue watching, while progressFor still
        // reports it.
        assertEquals(listOf(progress), vod.continueWatching(1).first())
        assertEquals(true, vod.progressFor(1, listOf("EPISODE:7")).first()["EPISODE:7"]?.isCompleted)
        assertTrue(vod.continueWatching(2).first().isEmpty())
        vod.removeProgress(1, key)
        assertTrue(vod.continueWatching(1).first().isEmpty())

        val reminders = ReminderRepository(db.reminderDao())
        reminders.add(Reminder(programId = 100, channelId = 2, title = "Tagesschau", channelName = "ARD", startMs = 1_000))
        reminders.add(Reminder(programId = 101, channelId = 2, title = "Tatort", channelName = "ARD", startMs = 2_000))
        reminders.add(Reminder(programId = 101, channelId = 2, title = "Tatort (neu)", channelName = "ARD", startMs = 2_000))
        // A second reminder for programme 101 replaces the first, and upcoming from 1_500 leaves
        // out programme 100, which starts at 1_000.
        assertEquals(listOf("Tatort (neu)"), reminders.upcoming(1_500).first().map { it.title })
        assertEquals(setOf(100L, 101L), reminders.programIdsWithReminder().first())
        // prune drops reminders that start before the given time, so only 101 remains until it is
        // removed.
        reminders.prune(1_500)
        assertNull(reminders.get(100))
        reminders.remove(101)
        assertTrue(reminders.programIdsWithReminder().first().isEmpty())

        val downloads = db.downloadDao()
        downloads.upsert(OfflineDownload("d1", key, "Metropolis", uri = "file:///tmp/m.mkv", state = DownloadState.DOWNLOADING, createdAt = 1).asEntity())
        downloads.updateProgress("d1", DownloadState.COMPLETED, 1_000, 1_000)
        assertEquals("d1", downloads.findByContent(key)?.id)
        // Equal downloaded and total bytes after the COMPLETED update give 100 percent.
        assertEquals(100f, downloads.get("d1")!!.let { OfflineDownload(it.id, it.contentKey, it.title, null, it.uri, it.state, it.bytesDownloaded, it.totalBytes).percent })
        downloads.delete("d1")
        assertTrue(downloads.observeAll().first().isEmpty())
    }

    @Test
    fun `profiles and sources with their summary counts`() = runBlocking<Unit> {
        val (a, b) = seed()
        // Inserting with id 0 returns a newly assigned id, which the update then uses.
        val kids = db.profileDao().insert(ProfileEntity(0, "Kinder", true))
        db.profileDao().update(kids, "Kids", true)
        assertEquals(listOf("Default", "Kids"), db.profileDao().observeAll().first().map { it.name })
        // Deleting profile 1 removes no row, so the Default profile stays.
        assertEquals(0, db.profileDao().delete(1))
        assertEquals(1, db.profileDao().delete(kids))

        val summaries = db.sourceDao().observeSummaries().first()
        // Source a counts three channels, three movies and one series; source b counts one channel
        // and nothing else.
        assertEquals(listOf(Triple(3, 3, 1), Triple(1, 0, 0)), summaries.map { Triple(it.channelCount, it.movieCount, it.seriesCount) })
        sources.markSynced(a, 77)
        sources.update(sources.get(b)!!.copy(enabled = false, name = "b2"))
        // enabledSources leaves out the disabled source, while allOnce still returns it.
        assertEquals(listOf("a"), sources.enabledSources().map { it.name })
        assertEquals(77L, sources.get(a)?.lastSyncedAt)
        sources.delete(a)
        assertEquals(listOf("b2"), sources.sources().first().map { it.name })
        // Deleting a source also removes its channels.
        assertNull(db.channelDao().getById(1))
        assertEquals(1, sources.allOnce().size)
    }

    @Test
    fun `backup export reads and replaceAll restores`() = runBlocking<Unit> {
        val (a, _) = seed()
        // Only the hidden category and the hidden channel count as customised or flagged for the
        // export below.
        live.setCategoryHidden(11, true)
        live.setChannelHidden(3, true)
        live.toggleFavorite(1)
        db.watchProgressDao().upsert(WatchProgress("LIVE:1", ProgressType.LIVE, 1, "T", null, "u", 1, 2, 3).asEntity(1))
        val backup = db.backupDao()
        assertEquals(listOf("a", "b"), backup.allSources().map { it.name })
        assertEquals(listOf(11L), backup.customizedCategories().map { it.id })
        assertEquals(listOf(3L), backup.flaggedChannels().map { it.id })
        assertEquals(listOf("r1"), backup.allFavorites().map { it.remoteId })
        assertEquals("r1", backup.channelRef(1)?.remoteId)
        // The episode reference carries its series' remote id, so a restore can find the episode
        // again by remote ids.
        assertEquals("v300", backup.episodeRef(301)?.seriesRemoteId)
        assertEquals(1, backup.allProgress().size)

        // replaceAll clears the library and restores only the given sources and profiles.
        val restored = backup.replaceAll(listOf(config("neu").asEntity()), listOf(ProfileEntity(1, "Default", false), ProfileEntity(5, "Gast", false)))
        assertEquals(listOf("neu"), backup.allSources().map { it.name })
        // The restored source gets a new id above a, so old ids are not reused.
        assertTrue(restored.single() > a)
        assertEquals(listOf(1L, 5L), backup.allProfiles().map { it.id })
        assertTrue(backup.allProgress().isEmpty())
        assertTrue(backup.allFavorites().isEmpty())
        // Programmes from before the restore are gone as well.
        assertNull(db.epgDao().getById(100))
    }
}
