package com.elredex.core.data

import com.elredex.core.data.backup.BackupException
import com.elredex.core.data.backup.BackupManager
import com.elredex.core.data.backup.FileRestoreSnapshotStore
import com.elredex.core.data.backup.RestoreOutcome
import com.elredex.core.data.backup.SyncSourceResync
import com.elredex.core.data.profile.HiddenCategories
import com.elredex.core.data.profile.ProfilePinPrompt
import com.elredex.core.data.profile.ProfileRepository
import com.elredex.core.data.profile.ProfileResult
import com.elredex.core.data.profile.ProfileSwitchController
import com.elredex.core.data.recommendation.Recommender
import com.elredex.core.data.storage.DesktopAppFilesDir
import com.elredex.core.data.trakt.TraktLoginState
import com.elredex.core.data.trakt.TraktRepository
import com.elredex.core.data.trakt.TraktScrobbler
import com.elredex.core.data.transfer.SourceTransfer
import com.elredex.core.database.entity.FavoriteEntity
import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.database.repository.ActiveProfileIdSource
import com.elredex.core.database.repository.LiveRepository
import com.elredex.core.datastore.DesktopBootClock
import com.elredex.core.datastore.ParentalControl
import com.elredex.core.datastore.ParentalSession
import com.elredex.core.datastore.PinCheck
import com.elredex.core.datastore.TraktTokens
import com.elredex.core.datastore.crypto.PinHasher
import com.elredex.core.model.ContentKind
import com.elredex.core.model.PlaybackAction
import com.elredex.core.model.PlaybackEvent
import com.elredex.core.model.ProgressType
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.SourceType
import com.elredex.core.model.WatchProgress
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.trakt.TraktClient
import com.elredex.core.stubs.StremioAddonStub
import com.elredex.core.stubs.StubServer
import com.elredex.core.stubs.TraktApiStub
import com.elredex.core.stubs.XtreamPanelStub
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackupAndProfilesTest {

    private val data = DataFixture()
    private val opened = mutableListOf<AutoCloseable>(data)
    private val stubs = mutableListOf<StubServer>()
    private val password = "Urlaub 2026".toCharArray()

    @AfterEach
    fun stop() {
        stubs.forEach { it.stop() }
        opened.forEach { it.close() }
    }

    private fun start(stub: StubServer): String = stub.start().also { stubs += stub }
    private fun parental(on: DataFixture) = ParentalControl(on.stores.secure, PinHasher(1_000), on.clock, DesktopBootClock)
    private fun backups(on: DataFixture) = BackupManager(
        on.db.backupDao(), on.secure, on.prefs, SyncSourceResync(on.sync, on.content),
        FileRestoreSnapshotStore(DesktopAppFilesDir(File(on.dir, "files")), on.secure), on.clock,
    )
    private fun profiles(on: DataFixture) = ProfileRepository(on.db.profileDao(), on.db.favoriteDao(), on.prefs, parental(on))

    /** An Xtream source synced, with a favourite, a hidden channel, a film's progress, a kids profile and the secrets. */
    private suspend fun library(base: String): Long {
        val id = data.add(SourceConfig(name = "Panel", type = SourceType.XTREAM, url = base, username = "demo"), SourceCredentials(password = "secret"))
        assertTrue(data.sync.sync(id))
        val (ard, sport) = data.db.channelDao().observeVisible().first()
        data.db.favoriteDao().insert(FavoriteEntity(1, ard.id, 0))
        data.db.channelDao().setHidden(sport.id, true)
        val film = data.db.vodDao().getPage(ContentKind.MOVIE, 10, 0).single()
        data.db.watchProgressDao().upsert(
            WatchProgressEntity(WatchProgress.keyFor(ProgressType.MOVIE, film.id), ProgressType.MOVIE, film.id, film.title, null, film.streamUrl!!, 60_000, 600_000, 5, false, 1),
        )
        assertEquals(ProfileResult.Done, profiles(data).create("Kinder", isKids = true))
        data.prefs.update { it.copy(hideLockedCategories = true, epgDaysToKeep = 3) }
        assertEquals(PinCheck.Success, parental(data).setPin("4321"))
        data.secure.setOpenSubtitles("os-key", "anna", "os-pw")
        data.secure.setTraktClient("trakt-client", "trakt-secret")
        return id
    }

    @Test
    fun `a backup exported with a password restores everything into a fresh data folder`() = runBlocking<Unit> {
        val base = start(XtreamPanelStub(File("stubs/data/xtream.json")))
        // A deleted source first, so the active panel's id here (2) differs from its restored one (1).
        data.sources.delete(data.add(SourceConfig(name = "Alt", type = SourceType.M3U, url = "http://127.0.0.1:9/alt.m3u")))
        data.prefs.setActiveSourceId(library(base))
        val file = backups(data).export(password)
        assertFalse("secret" in file.decodeToString())

        val fresh = DataFixture().also { opened += it }
        val manager = backups(fresh)
        val payload = manager.decode(file, password)
        val summary = manager.summarize(payload)
        assertEquals(listOf(1, 2, 1, 1), listOf(summary.sources, summary.profiles, summary.favorites, summary.progress))
        assertTrue(summary.hasParentalPin && summary.hasOpenSubtitles && summary.hasTrakt)

        val restored = (manager.restoreCatching(payload) as RestoreOutcome.Success).summary
        assertEquals(0, restored.failedSyncs)
        val source = fresh.sources.allOnce().single()
        assertEquals("demo", source.username)
        assertEquals("secret", fresh.secure.credentials(source.id)?.password)
        val ard = fresh.db.channelDao().observeVisible().first().single()
        assertEquals("Das Erste" to listOf("Sport 1"), ard.name to fresh.db.backupDao().flaggedChannels().map { it.name })
        assertEquals(listOf(ard.id), fresh.db.favoriteDao().observeIds(1).first())
        assertEquals(listOf("Metropolis (1927)"), fresh.db.watchProgressDao().observeContinueWatching(1).first().map { it.title })
        assertEquals(listOf("Default", "Kinder"), fresh.db.profileDao().getAll().map { it.name })
        val prefs = fresh.prefs.preferences.first()
        assertEquals(listOf(true, 3, false, source.id), listOf(prefs.hideLockedCategories, prefs.epgDaysToKeep, prefs.restoreInProgress, prefs.activeSourceId))
        assertEquals(PinCheck.Success, parental(fresh).verify("4321"))
        assertEquals("anna" to "os-pw", fresh.secure.openSubtitlesLogin())
        assertEquals("trakt-client", fresh.secure.traktClient()?.first)
    }

    @Test
    fun `a wrong password or damaged file is refused, a failed restore rolls back and an interrupted one recovers`() = runBlocking<Unit> {
        val base = start(XtreamPanelStub(File("stubs/data/xtream.json")))
        library(base)
        val manager = backups(data)
        val file = manager.export(password)
        assertThrows(BackupException.WrongPasswordOrCorrupt::class.java) { runBlocking { manager.decode(file, "falsch".toCharArray()) } }
        file[file.size - 3] = (file[file.size - 3] + 1).toByte()
        assertThrows(BackupException.WrongPasswordOrCorrupt::class.java) { runBlocking { manager.decode(file, password) } }
        assertThrows(BackupException.InvalidFormat::class.java) { runBlocking { manager.decode("{}".toByteArray(), password) } }

        // A backup of an empty library fails midway: the library before it comes back.
        val empty = backups(DataFixture().also { opened += it }).let { it.decode(it.export(password), password) }
        manager.afterRoomStep = { error("Stromausfall") }
        val failed = manager.restoreCatching(empty, resyncSources = false) as RestoreOutcome.Failed
        assertTrue(failed.rolledBack)
        assertEquals(listOf("Panel"), data.sources.allOnce().map { it.name })
        assertEquals("secret", data.secure.credentials(data.sources.allOnce().single().id)?.password)

        // The process dies during a restore: the next start finds the flag and puts the snapshot back.
        manager.rollbackOnFailure = false
        assertThrows(IllegalStateException::class.java) { runBlocking { manager.restore(empty, resyncSources = false) } }
        assertTrue(data.prefs.preferences.first().restoreInProgress)
        assertTrue(backups(data).recoverIfInterrupted(resyncSources = true))
        assertFalse(data.prefs.preferences.first().restoreInProgress)
        assertEquals(listOf("Panel"), data.sources.allOnce().map { it.name })
        assertEquals(2, data.db.channelDao().countBySource(data.sources.allOnce().single().id))
        assertFalse(backups(data).recoverIfInterrupted())
    }

    @Test
    fun `a source is shared plainly or protected by a code`() {
        val source = SourceConfig(name = "Panel", type = SourceType.XTREAM, url = "http://panel.example:8080/player_api.php?username=demo", username = "demo")
        val plain = SourceTransfer.decode(SourceTransfer.encode(source, null, includeCredentials = false)) as SourceTransfer.DecodeResult.Success
        assertEquals("http://panel.example:8080" to null, plain.transferred.source.url to plain.transferred.credentials)

        val code = SourceTransfer.newCode()
        val shared = SourceTransfer.encode(source, SourceCredentials(password = "secret"), includeCredentials = true, code = code.toCharArray())
        val read = SourceTransfer.decode(shared, SourceTransfer.formatCode(code).lowercase().let(SourceTransfer::normalizeCode).toCharArray())
        assertEquals("secret", (read as SourceTransfer.DecodeResult.Success).transferred.credentials?.password)
        assertEquals("demo", read.transferred.source.username)
        assertEquals(SourceTransfer.DecodeResult.WrongCode, SourceTransfer.decode(shared, SourceTransfer.newCode().toCharArray()))
        assertEquals(SourceTransfer.DecodeResult.Invalid, SourceTransfer.decode("Hallo, wie geht's?"))
    }

    @Test
    fun `profiles are created, renamed, deleted and switched, with the pin asked to leave a kids profile`() = runBlocking<Unit> {
        val repo = profiles(data)
        val control = parental(data)
        assertEquals(ProfileResult.Done, repo.create("Anna", isKids = false))
        assertEquals(ProfileResult.DuplicateName, repo.create(" anna ", isKids = false))
        assertEquals(ProfileResult.InvalidName, repo.create("   ", isKids = true))
        assertEquals(ProfileResult.Done, repo.create("Kinder", isKids = true))
        val (_, anna, kids) = repo.profiles.first()
        assertEquals(ProfileResult.Done, repo.update(anna.id, "Anna Maria", isKids = false))
        assertEquals(ProfileResult.CannotDeleteDefault, repo.delete(1))

        control.setPin("4321")
        assertEquals(ProfileResult.Done, repo.switchTo(kids.id))
        val scope = CoroutineScope(Dispatchers.Default)
        val switcher = ProfileSwitchController(repo, scope)
        switcher.switchTo(anna.id)
        assertEquals(ProfilePinPrompt(anna.id, ProfileResult.PinRequired), withTimeout(5_000) { switcher.prompt.first { it != null } })
        assertEquals(ProfileResult.WrongPin(4), repo.switchTo(anna.id, "0000"))
        repeat(4) { repo.switchTo(anna.id, "0000") }
        assertTrue(repo.switchTo(anna.id, "4321") is ProfileResult.LockedOut)
        assertEquals(kids.id, repo.activeProfile.first().id)
        scope.cancel()

        val other = DataFixture().also { opened += it }
        val otherRepo = profiles(other)
        otherRepo.create("Kinder", isKids = true)
        parental(other).setPin("4321")
        val kidsId = otherRepo.profiles.first().last().id
        otherRepo.switchTo(kidsId)
        assertEquals(ProfileResult.PinRequired, otherRepo.delete(kidsId))
        assertEquals(ProfileResult.Done, otherRepo.switchTo(1, "4321"))
        assertEquals(ProfileResult.Done, otherRepo.delete(kidsId))
        assertEquals(listOf("Default"), otherRepo.profiles.first().map { it.name })
    }

    @Test
    fun `locked categories are hidden from a kids profile or when set to hide, and shown while unlocked`() = runBlocking<Unit> {
        val base = start(XtreamPanelStub(File("stubs/data/xtream.json")))
        val id = data.add(SourceConfig(name = "Panel", type = SourceType.XTREAM, url = base, username = "demo"), SourceCredentials(password = "secret"))
        assertTrue(data.sync.sync(id))
        val sport = data.db.categoryDao().observeByKind(ContentKind.LIVE, includeHidden = true).first().first { it.name == "Sport" }
        data.db.categoryDao().setLocked(sport.id, true)

        val control = parental(data)
        control.setPin("4321")
        val repo = profiles(data)
        val live = LiveRepository(data.db.categoryDao(), data.db.channelDao(), data.db.epgDao(), data.db.favoriteDao(),
            object : ActiveProfileIdSource { override val activeProfileId = flowOf(1L) })
        val hidden = HiddenCategories(live, repo, data.prefs, ParentalSession(control))
        assertEquals(emptySet<Long>(), hidden.ids.first())
        data.prefs.update { it.copy(hideLockedCategories = true) }
        assertEquals(setOf(sport.id), hidden.ids.first())
        data.prefs.update { it.copy(hideLockedCategories = false) }
        repo.create("Kinder", isKids = true)
        repo.switchTo(repo.profiles.first().last().id)
        assertEquals(setOf(sport.id), hidden.ids.first())
        assertTrue(hidden.unlock("0000") is PinCheck.Wrong)
        assertEquals(PinCheck.Success, hidden.unlock("4321"))
        assertEquals(emptySet<Long>(), hidden.ids.first())
        hidden.lock()
        assertEquals(setOf(sport.id), hidden.ids.first())
    }

    @Test
    fun `trakt logs in by device code, scrobbles movies and episodes and renews a token near its expiry`() = runBlocking<Unit> {
        val stub = TraktApiStub(JsonObject(StubServer.load(File("stubs/data/trakt.json")) + ("intervalSec" to JsonPrimitive(1))))
        val base = start(stub)
        val calls = mutableListOf<String>()
        val http = data.http.newBuilder().addInterceptor { chain -> chain.proceed(chain.request()).also { calls += "${chain.request().url.encodedPath} ${it.code}" } }.build()
        val client = TraktClient(http, C0reNetworkJson.default, Dispatchers.IO, data.clock, base)
        val trakt = TraktRepository(data.secure, client, data.clock)
        trakt.saveClient("trakt-client", "trakt-secret")
        assertTrue(trakt.configured.first())

        // The user confirms the code between the first poll (still pending) and the second.
        val states = trakt.login().onEach { state ->
            if (state is TraktLoginState.AwaitingUser) launch {
                delay(1_500)
                http.newCall(Request.Builder().url("${state.verificationUrl}?user_code=${state.userCode}").build()).execute().close()
            }
        }.toList()
        assertEquals(TraktLoginState.Connected, states.last())
        assertTrue(states.first() is TraktLoginState.AwaitingUser)
        assertTrue(trakt.connected.first())
        assertTrue(calls.any { it == "/oauth/device/token 400" }, "$calls")

        val addon = start(StremioAddonStub(File("stubs/data/stremio.json")))
        val id = data.add(SourceConfig(name = "Add-on", type = SourceType.STREMIO, url = "$addon/manifest.json"))
        assertTrue(data.sync.sync(id))
        val movie = data.db.vodDao().getPage(ContentKind.MOVIE, 10, 0).first { it.title == "Nosferatu" }
        val series = data.db.vodDao().getPage(ContentKind.SERIES, 10, 0).single()
        assertTrue(data.content.loadEpisodes(series.id))
        val episode = data.db.vodDao().observeEpisodes(series.id).first().first { it.episode == 1 }

        val tokens = data.secure.traktTokens()!!
        data.secure.setTraktTokens(tokens.copy(expiresAtMs = data.time.get() + 60_000))
        val scrobbler = TraktScrobbler(data.secure, client, data.db.vodDao(), data.clock)
        calls.clear()
        scrobbler.onPlaybackEvent(PlaybackEvent(ProgressType.MOVIE, movie.id, PlaybackAction.START, 0.0))
        scrobbler.onPlaybackEvent(PlaybackEvent(ProgressType.MOVIE, movie.id, PlaybackAction.PAUSE, 40.0))
        scrobbler.onPlaybackEvent(PlaybackEvent(ProgressType.EPISODE, episode.id, PlaybackAction.START, 0.0))
        scrobbler.onPlaybackEvent(PlaybackEvent(ProgressType.EPISODE, episode.id, PlaybackAction.STOP, 95.0))
        assertEquals(listOf("/oauth/token 200", "/scrobble/start 201", "/scrobble/pause 201", "/scrobble/start 201", "/scrobble/stop 201"), calls)
        assertNotEquals(tokens.accessToken, data.secure.traktTokens()!!.accessToken)

        trakt.disconnect()
        assertFalse(trakt.connected.first())
    }

    @Test
    fun `recommendations follow what was watched and leave hidden categories out`() {
        val base = com.elredex.core.model.VodItem(id = 0, sourceId = 1, categoryId = 1, remoteId = "", kind = ContentKind.MOVIE, title = "", addedAt = 0)
        val watched = listOf(base.copy(id = 1, genre = "Horror", categoryId = 1), base.copy(id = 2, genre = "Horror, Drama", categoryId = 1))
        val candidates = listOf(
            base.copy(id = 1, genre = "Horror"),
            base.copy(id = 3, genre = "Komödie", categoryId = 2),
            base.copy(id = 4, genre = "Horror", categoryId = 2),
            base.copy(id = 5, genre = "Drama", categoryId = 1, rating = 9.0),
            base.copy(id = 6, genre = "Horror", categoryId = 1),
        )
        assertEquals(listOf(6L, 5L, 4L), Recommender.recommend(watched, candidates).map { it.id })
        assertEquals(listOf(4L), Recommender.recommend(watched, candidates, hiddenCategoryIds = setOf(1)).map { it.id })
        assertEquals(emptyList<Long>(), Recommender.recommend(emptyList(), candidates).map { it.id })
    }
}
