/*
 * Runs the sync layer end to end against local stub servers. Each test adds sources through the
 * fixture, syncs them, and then checks the database, secure storage and the resolved stream
 * addresses. One web stub serves whatever the mutable pages map holds at request time, so a test
 * can change a playlist or guide between two syncs by reassigning the map. Every stub passed to
 * start, and the web stub as well, is stopped after each test, and only then is the fixture
 * closed. The playlist snippets and the three-programme guide are shared inputs, and the counts in
 * the sync assertions are traced from them.
 */
package com.elredex.core.data

import androidx.compose.ui.res.DesktopStrings
import com.elredex.core.common.AppResult
import com.elredex.core.common.url.SourceUrls
import com.elredex.core.data.source.ActiveSourceRepository
import com.elredex.core.data.source.SourceSecrets
import com.elredex.core.data.source.SourceUrlProtection
import com.elredex.core.data.sync.ConnectionTestInfo
import com.elredex.core.data.sync.SourceConnectionTester
import com.elredex.core.data.sync.SyncArea
import com.elredex.core.data.sync.SyncFailureKind
import com.elredex.core.data.sync.SyncPhase
import com.elredex.core.data.sync.SyncStatus
import com.elredex.core.data.sync.SyncWarning
import com.elredex.core.data.sync.SyncWarningCode
import com.elredex.core.database.entity.FavoriteEntity
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.SourceType
import com.elredex.core.network.http.SafeRedirectPolicy
import com.elredex.core.network.ok
import com.elredex.core.stubs.MediaBrowserServerStub
import com.elredex.core.stubs.PlexServerStub
import com.elredex.core.stubs.StremioAddonStub
import com.elredex.core.stubs.StubCall
import com.elredex.core.stubs.StubReply
import com.elredex.core.stubs.StubServer
import com.elredex.core.stubs.XtreamPanelStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncTest {

    /**
     * JUnit Jupiter creates a new instance for each test by default, so each test gets its own
     * data folder, database and clock.
     */
    private val data = DataFixture()
    private val stubs = mutableListOf<StubServer>()

    /** A web server answering from a map of paths, replaceable between syncs. */
    private var pages = mapOf<String, String>()
    /**
     * The handler reads pages on every call rather than at start, so replies follow the latest
     * assignment; a path missing from the map gets 404. The stub starts during construction, and
     * web holds the base address it returns.
     */
    private val web = object : StubServer() {
        override fun handle(call: StubCall) = pages[call.path]?.let { StubReply.text(it) } ?: StubReply.status(404)
    }.let { stubs += it; it.start() }

    /**
     * Records the stub so that stop shuts it down, and returns the base address the stub listens
     * on.
     */
    private fun start(stub: StubServer): String = stub.start().also { stubs += stub }

    @AfterEach
    fun stop() {
        // Stubs stop before the fixture closes, so no request is still being served while the
        // database and folder go away.
        stubs.forEach { it.stop() }
        data.close()
    }

    private suspend fun syncOk(id: Long): SyncStatus.Finished {
        // When sync reports false, the test fails with the current status in its message. After a
        // true result the cast holds, because a successful sync leaves a Finished status that
        // carries the report.
        assertTrue(data.sync.sync(id), "sync failed: ${data.sync.status.value}")
        return data.sync.status.value as SyncStatus.Finished
    }

    /**
     * Only visible channels are returned, so hidden ones are absent, as the resync step relies on.
     */
    private suspend fun channels() = data.db.channelDao().observeVisible().first()
    /**
     * Reads one page of up to 100 items and sorts it by title, so the assertions do not depend on
     * the query's own order.
     */
    private suspend fun titles(kind: ContentKind) = data.db.vodDao().getPage(kind, 100, 0).map { it.title }.sorted()

    /**
     * Every playlist points its guide at the web stub, so syncing it also fetches guide.xml from
     * pages.
     */
    private fun playlist(vararg entries: String) = "#EXTM3U url-tvg=\"$web/guide.xml\"\n" + entries.joinToString("\n")
    private val ard = "#EXTINF:-1 tvg-id=\"ard.de\" group-title=\"News\",Das Erste\nhttp://tv.example/live/anna/pw1/101.ts"
    /**
     * This entry carries its own referrer attribute and a player option with a user agent; the
     * resolvePlayback test expects both back.
     */
    private val zdf = "#EXTINF:-1 tvg-id=\"zdf.de\" http-referrer=\"http://ref.example/\" group-title=\"News\",ZDF\n" +
        "#EXTVLCOPT:http-user-agent=StubPlayer/1.0\nhttp://tv.example/live/anna/pw1/102.ts"
    private val film = "#EXTINF:5400 group-title=\"Filme\",Metropolis\nhttp://tv.example/movie/anna/pw1/201.mkv"
    /**
     * Holds three programmes: a past one for ard.de, a long current one whose channel id differs
     * from ard.de only in letter case, and one for a channel that no playlist has. A sync with ard
     * and zdf stores two of them, so the id match ignores case and the programme for the unknown
     * channel is dropped.
     */
    private val guide = """<tv><programme start="20200101000000 +0000" stop="20200101010000 +0000" channel="ard.de"><title>Alt</title></programme>
        <programme start="20260101000000 +0000" stop="20301231230000 +0000" channel="ARD.de"><title>Tagesschau</title></programme>
        <programme start="20260101000000 +0000" stop="20301231230000 +0000" channel="fremd.de"><title>Fremd</title></programme></tv>"""

    @Test
    fun `a source keeps the secrets of its address in secure storage and can be edited`() = runBlocking<Unit> {
        val secrets = SourceSecrets(data.sources, data.secure)
        val url = "http://tv.example/get.php?username=anna&password=pw1&type=m3u_plus"
        val id = secrets.add(SourceConfig(name = "Liste", type = SourceType.M3U, url = url))
        // The stored row keeps an address without the password, while SourceSecrets.get rebuilds
        // the full address from secure storage.
        assertFalse("pw1" in data.sources.get(id)!!.url, data.sources.get(id)!!.url)
        assertEquals(url, secrets.get(id)!!.url)

        secrets.update(secrets.get(id)!!.copy(name = "Neu", url = "http://tv.example/other.m3u"))
        assertEquals("Neu" to "http://tv.example/other.m3u", secrets.get(id)!!.let { it.name to it.url })
        // Once the source is edited to an address with no secrets, secure storage holds no address
        // secrets for it.
        assertNull(data.secure.sourceUrls(id))
    }

    @Test
    fun `connection test answers for each source type and refuses a page that is no playlist`() = runBlocking<Unit> {
        // One tester covers every source type and picks the client that matches the type it is
        // given.
        val tester = SourceConnectionTester(data.xtream, data.plex, data.mediaBrowser, data.stremio, data.httpStreams)
        pages = mapOf("/list.m3u" to playlist(ard), "/page" to "<!DOCTYPE html><html><body>Login</body></html>")
        val xtream = start(XtreamPanelStub(File("stubs/data/xtream.json")))
        val plex = start(PlexServerStub(File("stubs/data/plex.json")))
        val jellyfin = start(MediaBrowserServerStub(File("stubs/data/mediabrowser.json")))
        val stremio = start(StremioAddonStub(File("stubs/data/stremio.json")))

        // An M3U address is accepted once the page it returns reads as a playlist.
        assertEquals(ConnectionTestInfo.AddressAccepted, tester.test(SourceType.M3U, "$web/list.m3u", "", "").ok())
        assertEquals(ConnectionTestInfo.XtreamConnected("Active"), tester.test(SourceType.XTREAM, xtream, "demo", "secret").ok())
        assertEquals(ConnectionTestInfo.PlexLibraries(3), tester.test(SourceType.PLEX, plex, "", "plex-token").ok())
        assertEquals(ConnectionTestInfo.LoginSucceeded, tester.test(SourceType.JELLYFIN, jellyfin, "demo", "secret").ok())
        assertEquals(ConnectionTestInfo.LoginSucceeded, tester.test(SourceType.EMBY, jellyfin, "demo", "secret").ok())
        assertEquals(ConnectionTestInfo.StremioAddon("Klassiker", 2), tester.test(SourceType.STREMIO, "$stremio/manifest.json", "", "").ok())

        // The web stub sends the HTML login page as an ordinary text reply, so it is refused
        // because of its content rather than its status code.
        val page = tester.test(SourceType.M3U, "$web/page", "", "") as AppResult.Error
        assertEquals(SyncFailureKind.NOT_A_PLAYLIST, SyncFailureKind.of(page.error).first)
        MockWebServer().apply { start() }.use { loop ->
            repeat(SafeRedirectPolicy.MAX_REDIRECTS + 1) { loop.enqueue(MockResponse.Builder().code(302).addHeader("Location", "/list.m3u").build()) }
            val looped = tester.test(SourceType.M3U, loop.url("/list.m3u").toString(), "", "") as AppResult.Error
            assertEquals(SyncFailureKind.TOO_MANY_REDIRECTS, SyncFailureKind.of(looped.error).first)
        }
        // A wrong password makes the Xtream test fail with an error instead of returning account
        // information.
        assertTrue(tester.test(SourceType.XTREAM, xtream, "demo", "falsch") is AppResult.Error)
    }

    @Test
    fun `an m3u playlist from an address syncs with its guide, lifts credentials and a second sync drops what the server dropped`() = runBlocking<Unit> {
        pages = mapOf("/list.m3u" to playlist(ard, zdf, film), "/guide.xml" to guide)
        val id = data.add(SourceConfig(name = "Liste", type = SourceType.M3U, url = "$web/list.m3u"))
        // Two channels, one movie from the Filme group, two programmes and two categories (News
        // and Filme), with no warnings.
        val report = syncOk(id).report
        assertEquals(listOf(2, 1, 2, 2), listOf(report.channels, report.movies, report.programs, report.categories))
        assertEquals(emptyList<SyncWarning>(), report.warnings)
        val stored = channels()
        assertEquals(listOf("Das Erste", "ZDF"), stored.map { it.name })
        // Stream addresses are stored as placeholders. The user name and password found in their
        // paths are moved to secure storage, as the next assertion checks.
        assertTrue(stored.all { SourceUrls.isPlaceholder(it.streamUrl) && "pw1" !in it.streamUrl })
        assertEquals(SourceCredentials(password = "pw1", userId = "anna"), data.secure.credentials(id))
        assertEquals(listOf("Metropolis"), titles(ContentKind.MOVIE))
        assertEquals(2, data.db.epgDao().countBySource(id))

        // The user's favourite and hidden flag survive a resync; the dropped channel and film go.
        data.db.favoriteDao().insert(FavoriteEntity(1, stored[0].id, 0))
        // The channel that will remain is hidden, so after the resync the visible list is empty
        // even though the report still counts one channel.
        data.db.channelDao().setHidden(stored[0].id, true)
        pages = pages + ("/list.m3u" to playlist(ard))
        assertEquals(1, syncOk(id).report.channels)
        assertEquals(emptyList<String>(), channels().map { it.name })
        // The favourite still points at the same channel id, so the resync updated the channel row
        // in place instead of replacing it.
        assertEquals(listOf(stored[0].id), data.db.favoriteDao().observeIds(1).first())
        assertEquals(emptyList<String>(), titles(ContentKind.MOVIE))

        // An empty playlist never wipes the library.
        pages = pages + ("/list.m3u" to "#EXTM3U\n")
        // An empty playlist fails the sync with EMPTY_PLAYLIST_KEPT, and the one stored channel
        // stays in place.
        assertFalse(data.sync.sync(id))
        assertEquals(SyncFailureKind.EMPTY_PLAYLIST_KEPT, (data.sync.status.value as SyncStatus.Failed).kind)
        assertEquals(1, data.db.channelDao().countBySource(id))
    }

    @Test
    fun `an m3u file syncs, and syncAll trims programmes past the days to keep`() = runBlocking<Unit> {
        val dir = File(data.dir, "files").apply { mkdirs() }
        // The guide's channel id is changed to match exactly. The playlist has no #EXTM3U header,
        // which produces the one PLAYLIST_NO_HEADER warning.
        File(dir, "guide.xml").writeText(guide.replace("ARD.de", "ard.de"))
        File(dir, "list.m3u").writeText("#EXTINF:-1 tvg-id=\"ard.de\",Das Erste\nhttp://tv.example/1.ts\n")
        // Both the playlist and the guide are local file paths, which the fixture opens through
        // FileLocalContentOpener.
        val id = data.add(SourceConfig(name = "Datei", type = SourceType.M3U, url = File(dir, "list.m3u").path, epgUrl = File(dir, "guide.xml").path))
        val report = syncOk(id).report
        assertEquals(1 to 2, report.channels to report.programs)
        assertEquals(listOf(SyncWarning(SyncWarningCode.PLAYLIST_NO_HEADER)), report.warnings)
        // syncAll trims stored programmes to the days to keep, so only the current programme of
        // the two remains.
        assertTrue(data.sync.syncAll())
        assertEquals(1, data.db.epgDao().countBySource(id))
    }

    @Test
    fun `an xtream panel syncs live, vod, series and guide, and its account shows on the card`() = runBlocking<Unit> {
        val base = start(XtreamPanelStub(File("stubs/data/xtream.json")))
        val id = data.add(SourceConfig(name = "Panel", type = SourceType.XTREAM, url = base, username = "demo"), SourceCredentials(password = "secret"))
        val report = syncOk(id).report
        // Channels, movies, series, programmes and categories as counted from the stub's data
        // file; one live entry is skipped and reported as a warning.
        assertEquals(listOf(2, 1, 1, 1, 4), listOf(report.channels, report.movies, report.series, report.programs, report.categories))
        assertEquals(listOf(SyncWarning(SyncWarningCode.SKIPPED_ENTRIES, SyncArea.LIVE, 1)), report.warnings)
        assertEquals(listOf("Das Erste", "Sport 1"), channels().map { it.name })

        // Stored addresses resolve to playable ones; a series' episodes load on demand.
        val ard = channels()[0]
        // The stored address is a placeholder; resolveUrl puts back the panel base, the user name
        // and the password.
        assertEquals("$base/live/demo/secret/101.ts", data.content.resolveUrl(ard.streamUrl))
        val series = data.db.vodDao().getPage(ContentKind.SERIES, 10, 0).single()
        // Series episodes are not part of the sync; loadEpisodes fetches them for a single series
        // and stores them.
        assertTrue(data.content.loadEpisodes(series.id))
        val episodes = data.db.vodDao().observeEpisodes(series.id).first()
        assertEquals(listOf("Folge 1", "Folge 2"), episodes.sortedBy { it.episode }.map { it.title })
        assertEquals("$base/series/demo/secret/3011.mp4", data.content.resolveUrl(episodes.first { it.episode == 1 }.streamUrl))

        // Built on the fixture's shared preferences, sessions and secure storage, so it sees the
        // source added above.
        val active = ActiveSourceRepository(data.prefs, data.db.sourceDao(), data.sessions, data.xtream, data.secure)
        active.setActiveSource(id)
        assertEquals(id, active.activeSourceId.first())
        // refreshServerInfo asks the panel for account information, and the card below reads what
        // it stored.
        active.refreshServerInfo(id)
        val card = active.sources.first().single()
        assertEquals(listOf<Any?>("Active", 1, 1_893_456_000_000L, 2), listOf(card.serverStatus, card.maxConnections, card.expiresAtMs, card.channelCount))
        data.sources.delete(id)
        // Deleting the active source clears the active id.
        assertNull(active.activeSourceId.first())

        // A panel behind a token-like path folder: the row holds its display address, the card still fills.
        val panel = XtreamPanelStub(File("stubs/data/xtream.json"))
        // This wrapper strips the path folder and forwards the call to the panel stub with no
        // headers, so the panel answers only when the client sends the folder back.
        val proxied = start(object : StubServer() {
            override fun handle(call: StubCall) =
                panel.handle(StubCall(call.method, call.path.removePrefix("/p/Tk9x2Lm4Qw8Zr7Vb"), call.query, emptyMap(), call.body, call.origin))
        })
        val hidden = data.add(SourceConfig(name = "Versteckt", type = SourceType.XTREAM, url = "$proxied/p/Tk9x2Lm4Qw8Zr7Vb", username = "demo"), SourceCredentials(password = "secret"))
        // The row holds only a display address, yet refreshServerInfo still reaches the panel, so
        // it must take the full address from secure storage. The first source has been deleted, so
        // the single card is this one.
        assertTrue(SourceUrlProtection.isDisplayUrl(data.sources.get(hidden)!!.url))
        active.refreshServerInfo(hidden)
        assertEquals("Active", active.sources.first().single().serverStatus)
    }

    @Test
    fun `plex, jellyfin, emby and a stremio add-on sync and resolve their streams`() = runBlocking<Unit> {
        val plex = start(PlexServerStub(File("stubs/data/plex.json")))
        val plexId = data.add(SourceConfig(name = "Plex", type = SourceType.PLEX, url = plex), SourceCredentials(accessToken = "plex-token"))
        assertEquals(3 to 1, syncOk(plexId).report.let { it.movies to it.series })
        val nosferatu = data.db.vodDao().getPage(ContentKind.MOVIE, 10, 0).first { it.title == "Nosferatu" }
        // The Plex token from the source's credentials is added as a query parameter when the
        // address is resolved.
        assertEquals("$plex/library/parts/111/file.mkv?X-Plex-Token=plex-token", data.content.resolveUrl(nosferatu.streamUrl!!))

        val mb = start(MediaBrowserServerStub(File("stubs/data/mediabrowser.json")))
        // Both types sync against the same media-browser stub, so their items sit side by side in
        // one table.
        for (type in listOf(SourceType.JELLYFIN, SourceType.EMBY)) {
            val id = data.add(SourceConfig(name = type.name, type = type, url = mb, username = "demo"), SourceCredentials(password = "secret"))
            val report = syncOk(id).report
            assertEquals(listOf(2, 3, 1), listOf(report.channels, report.movies, report.series), type.name)
            // The user id u1 comes from the login and is stored next to the password in the
            // credentials.
            assertEquals("u1", data.secure.credentials(id)?.userId)
            // Items are filtered by sourceId because both loop passes store the same titles.
            val golem = data.db.vodDao().getPage(ContentKind.MOVIE, 20, 0).first { it.sourceId == id && it.title == "Der Golem" }
            val token = data.secure.credentials(id)?.accessToken
            assertEquals(true, data.content.resolveUrl(golem.streamUrl!!)?.let { it.startsWith("$mb/") && "api_key=$token" in it }, type.name)
        }

        val stremio = start(StremioAddonStub(File("stubs/data/stremio.json")))
        val addonId = data.add(SourceConfig(name = "Add-on", type = SourceType.STREMIO, url = "$stremio/manifest.json"))
        assertEquals(3 to 1, syncOk(addonId).report.let { it.movies to it.series })
        val metropolis = data.db.vodDao().getPage(ContentKind.MOVIE, 20, 0).first { it.sourceId == addonId && it.title == "Metropolis" }
        // resolvePlayback takes the address, user agent and referrer from the add-on's stream
        // reply, not from the stored row.
        val stream = data.content.resolvePlayback(addonId, metropolis.streamUrl!!)!!
        assertEquals(listOf("http://127.0.0.1/media/metropolis.mp4", "StubPlayer/1.0", "http://127.0.0.1/"), listOf(stream.url, stream.userAgent, stream.referrer))
    }

    @Test
    fun `sync status runs through its phases, then fails with the kind of failure`() = runBlocking<Unit> {
        val base = start(XtreamPanelStub(File("stubs/data/xtream.json")))
        val id = data.add(SourceConfig(name = "Panel", type = SourceType.XTREAM, url = base, username = "demo"), SourceCredentials(password = "secret"))
        // UNDISPATCHED starts the collector at once, so it is subscribed to status before the sync
        // begins. takeWhile ends the list at Finished and leaves that status out.
        val seen = async(start = CoroutineStart.UNDISPATCHED) {
            data.sync.status.takeWhile { it !is SyncStatus.Finished }.toList()
        }
        // Gives the collector a turn on the single runBlocking thread before the sync starts
        // changing the status.
        yield()
        syncOk(id)
        // Status is a state flow, which can merge quickly replaced values, so the check uses
        // distinct and containsAll instead of comparing an exact list.
        val phases = seen.await().filterIsInstance<SyncStatus.Running>().map { it.phase }.distinct()
        assertEquals(SyncPhase.CONNECTING, phases.first())
        assertTrue(phases.containsAll(listOf(SyncPhase.CHANNELS, SyncPhase.MOVIES, SyncPhase.SERIES, SyncPhase.EPG)), "$phases")

        fun failed() = data.sync.status.value as SyncStatus.Failed
        // Replacing the stored password makes the next sync fail with UNAUTHORIZED.
        data.secure.setCredentials(id, SourceCredentials(password = "falsch"))
        assertFalse(data.sync.sync(id))
        assertEquals(SyncFailureKind.UNAUTHORIZED, failed().kind)

        // Nothing answers at this address, so the sync fails as a network failure.
        val gone = data.add(SourceConfig(name = "Weg", type = SourceType.M3U, url = "http://127.0.0.1:9/list.m3u"))
        assertFalse(data.sync.sync(gone))
        assertEquals(SyncFailureKind.NETWORK, failed().kind)

        pages = mapOf("/page" to "<html><body>Bitte anmelden</body></html>")
        val page = data.add(SourceConfig(name = "Seite", type = SourceType.M3U, url = "$web/page"))
        assertFalse(data.sync.sync(page))
        // The failed status also carries the id of the source that failed.
        assertEquals(SyncFailureKind.NOT_A_PLAYLIST to page, failed().kind to failed().sourceId)
    }

    @Test
    fun `epg import reads gzip, shifts times and drops programmes of unknown channels`() = runBlocking<Unit> {
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(guide.toByteArray()) } }
        // Only ard.de is known, so the fremd.de programme is dropped and the ARD.de one matches
        // it, which makes 2 rows written. offsetMinutes = 60 moves every start by 3_600_000 ms,
        // and the last check reads that on the earliest programme.
        val written = data.epg.import(5, gz.toByteArray().inputStream(), setOf("ard.de"), 1, offsetMinutes = 60)
        assertEquals(2, written)
        val rows = data.db.epgDao().getForChannelBetween("ard.de", 0, Long.MAX_VALUE)
        assertEquals(listOf("Alt", "Tagesschau"), rows.map { it.title })
        assertEquals(1_577_840_400_000L, rows[0].startMs)
    }

    @Test
    fun `an m3u stream resolves with its own user agent and referrer`() = runBlocking<Unit> {
        pages = mapOf("/list.m3u" to playlist(ard, zdf))
        // The source-wide user agent applies to entries that have none of their own.
        val id = data.add(SourceConfig(name = "Liste", type = SourceType.M3U, url = "$web/list.m3u", userAgent = "Quelle/2"))
        syncOk(id)
        val (first, second) = channels()
        // The ZDF entry resolves to its real address with its own user agent and referrer, while
        // persistentUrl stays the stored placeholder. The ARD entry has no user agent of its own,
        // so it gets the source's Quelle/2.
        val own = data.content.resolvePlayback(id, second.streamUrl)!!
        assertEquals(listOf("http://tv.example/live/anna/pw1/102.ts", "StubPlayer/1.0", "http://ref.example/"), listOf(own.url, own.userAgent, own.referrer))
        assertEquals(second.streamUrl, own.persistentUrl)
        assertEquals("Quelle/2", data.content.resolvePlayback(id, first.streamUrl)!!.userAgent)
    }

    @Test
    fun `failures and warnings read as english text from the data module's strings`() {
        fun text(id: Int, vararg args: Any) = DesktopStrings.get(id, *args, names = R.names, dir = R.RESOURCE_DIR)
        fun plural(id: Int, count: Int, vararg args: Any) = DesktopStrings.plural(id, count, *args, names = R.names, dir = R.RESOURCE_DIR)
        // Every failure kind must resolve to real text, not a string/ resource path.
        for (kind in SyncFailureKind.entries) assertFalse(text(kind.messageRes()).startsWith("string/"), kind.name)
        assertEquals("Wrong user name or password.", text(SyncFailureKind.UNAUTHORIZED.messageRes()))

        val failed = SyncWarning(SyncWarningCode.AREA_FAILED, SyncArea.MOVIES, failure = SyncFailureKind.TIMEOUT)
        // formatArgs receives the already resolved area name and failure text, and the resulting
        // array fills the warning's placeholders.
        val args = failed.formatArgs(text(failed.areaRes()!!), text(failed.failure!!.messageRes()))
        assertEquals("Movies could not be loaded: The server did not answer in time.", text(failed.messageRes(), *args))
        val skipped = SyncWarning(SyncWarningCode.SKIPPED_ENTRIES, SyncArea.LIVE, 3)
        // A warning with a count reads a plural resource, and pluralQuantity supplies the count
        // that picks the form.
        assertEquals("Live TV: 3 entries skipped.", plural(skipped.messageRes(), skipped.pluralQuantity()!!, *skipped.formatArgs(text(skipped.areaRes()!!), null)))
        val one = SyncWarning(SyncWarningCode.UNSANITIZED_ENTRIES, count = 1)
        assertEquals("1 entry keeps its credentials in its address.", plural(one.messageRes(), 1, *one.formatArgs(null, null)))
        // Every warning code, built with an area, a count and a failure, must give a complete
        // message: no unresolved resource path and no % left over from an unfilled placeholder.
        for (code in SyncWarningCode.entries) {
            val warning = SyncWarning(code, SyncArea.SERIES, 2, SyncFailureKind.OTHER)
            val message = warning.pluralQuantity()?.let { plural(warning.messageRes(), it, *warning.formatArgs("Series", "x")) }
                ?: text(warning.messageRes(), *warning.formatArgs("Series", "x"))
            assertFalse(message.startsWith("string/") || message.startsWith("plurals/") || "%" in message, message)
        }
    }
}
