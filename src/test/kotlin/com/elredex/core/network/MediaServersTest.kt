/*
 * Drives PlexClient, MediaBrowserClient and StremioClient against local stub servers fed from JSON
 * fixtures under stubs/data. The decoded responses then go through each mapper to check the
 * resulting categories, VOD items, episodes, channels and URLs. Every test starts its stub, runs
 * all calls inside try and stops the stub in finally, so a failed assertion does not leave the
 * port open. The fixture paths are relative, so the tests must run with the module directory as
 * the working directory. Results are unwrapped with ok(), which throws when a call did not
 * succeed.
 */
package com.elredex.core.network

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.model.ContentKind
import com.elredex.core.network.di.HttpClientFactory
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.mediabrowser.MediaBrowserFlavor
import com.elredex.core.network.mediabrowser.MediaBrowserItemType
import com.elredex.core.network.mediabrowser.MediaBrowserMapper
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.plex.PlexMapper
import com.elredex.core.network.plex.PlexServer
import com.elredex.core.network.plex.PlexUrls
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.stremio.StremioMapper
import com.elredex.core.stubs.MediaBrowserServerStub
import com.elredex.core.stubs.PlexServerStub
import com.elredex.core.stubs.StremioAddonStub
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource
import org.junit.jupiter.api.Test

class MediaServersTest {

    /**
     * All three tests share one client and one JSON configuration; only the stubs differ.
     */
    private val http = HttpClientFactory.create(false)
    private val json = C0reNetworkJson.default

    @Test
    fun `plex sections, paged items, episodes and urls`() = runBlocking<Unit> {
        val stub = PlexServerStub(File("stubs/data/plex.json"))
        // The stub's base URL gets a trailing slash here. PlexServer also carries the token and
        // client id that every later call uses.
        val server = PlexServer(stub.start() + "/", "plex-token", "client-1")
        val plex = PlexClient(http, json, Dispatchers.IO)
        try {
            val sections = plex.getLibrarySections(server).ok()
            // Source id 4 is threaded into every mapped id and URL. Sections the mapper cannot map
            // return null and drop out.
            val categories = sections.mapNotNull { PlexMapper.toCategory(it, 4) }
            assertEquals(listOf("Filme" to ContentKind.MOVIE, "Serien" to ContentKind.SERIES), categories.map { it.name to it.kind })

            val first = plex.getSectionItems(server, "1", start = 0, size = 2).ok()
            val second = plex.getSectionItems(server, "1", start = 2, size = 2).ok()
            // Section 1 is paged with size 2: the first page holds 2 items and the second the
            // remaining 1. Both pages report 3, so totalSize counts the whole section, not the
            // page.
            assertEquals(listOf(2, 1, 3, 3), listOf(first.items.size, second.items.size, first.totalSize, second.totalSize))
            // Passing section key "1" gives the movie the same categoryId as the first mapped
            // category.
            val movie = PlexMapper.toVodItem(first.items[0], 4, server, "1")!!
            assertEquals(categories[0].id, movie.categoryId)
            assertEquals(Triple("mkv", 5640L, 1_700_000_000_000L), Triple(movie.containerExtension, movie.durationSec, movie.addedAt))
            assertEquals("tt0013442" to 653L, movie.imdbId to movie.tmdbId)
            assertEquals("c0re://source/4/path/library/parts/111/file.mkv", movie.streamUrl)

            // Without start and size, the call returns the whole section; here section 2 holds
            // just the one show.
            val show = PlexMapper.toVodItem(plex.getSectionItems(server, "2").ok().items.single(), 4, server)!!
            // Episodes for show key 21 come out in season and episode order, and each points back
            // to the show's id.
            val episodes = plex.getAllEpisodes(server, "21").ok().mapNotNull { PlexMapper.toEpisode(it, 4, server) }
            assertEquals(listOf(1 to 1, 1 to 2), episodes.map { it.season to it.episode })
            assertEquals(show.id, episodes[0].seriesId)
            assertEquals(listOf("Staffel 1"), plex.getChildren(server, "21").ok().map { it.title })

            // Unlike the mapped stream URL, this builds a real URL on the stub, which serves the
            // part's content.
            val stream = PlexUrls.streamUrlFromPartKey(server, "/library/parts/111/file.mkv")
            assertEquals("part 111", http.newCall(Request.Builder().url(stream).build()).execute().use { it.body.string() })
            assertTrue(PlexUrls.imageUrl(server, "/thumb/1", 100, 150)!!.contains("/photo/:/transcode?width=100&height=150"))
            // Only the token differs, and the stub's refusal must map to AppError.Unauthorized.
            val denied = plex.getLibrarySections(server.copy(token = "wrong")) as AppResult.Error
            assertEquals(AppError.Unauthorized(), denied.error)
        } finally {
            stub.stop()
        }
    }

    /**
     * Runs once per MediaBrowserFlavor value against the same stub, so the stub must answer every
     * flavor's requests the same way.
     */
    @ParameterizedTest
    @EnumSource(MediaBrowserFlavor::class)
    fun `jellyfin and emby login, views, paged items, episodes and live tv`(flavor: MediaBrowserFlavor) = runBlocking<Unit> {
        val stub = MediaBrowserServerStub(File("stubs/data/mediabrowser.json"))
        val base = stub.start()
        val client = MediaBrowserClient(http, json, Dispatchers.IO)
        try {
            // A wrong password must yield Unauthorized before any session exists.
            assertEquals(AppError.Unauthorized(), (client.authenticateByName(flavor, base, "demo", "bad", "d1") as AppResult.Error).error)
            // The base is given here with a trailing slash and in the failed login above without
            // one; both forms must reach the stub.
            val session = client.authenticateByName(flavor, "$base/", "demo", "secret", "d1").ok()
            assertEquals("u1", session.userId)

            val views = client.getViews(session).ok().mapNotNull { MediaBrowserMapper.toCategory(it, 3) }
            assertEquals(listOf(ContentKind.MOVIE, ContentKind.SERIES), views.map { it.kind })

            // With limit 2 from index 0, the first two movies come back and hasMore is set.
            // Starting at index 2, nothing further remains.
            val page = client.getItems(session, "v-movies", setOf(MediaBrowserItemType.MOVIE), startIndex = 0, limit = 2).ok()
            assertEquals(listOf("Caligari", "Der Golem"), page.items.map { it.name })
            assertTrue(page.hasMore)
            // This second page omits the item-type filter, so the call's default filter must still
            // reach the end of the list.
            assertFalse(client.getItems(session, "v-movies", startIndex = 2, limit = 2).ok().hasMore)
            val golem = MediaBrowserMapper.toVodItem(page.items[1], 3, session, "v-movies")!!
            assertEquals(Triple(5400L, "mkv", views[0].id), Triple(golem.durationSec, golem.containerExtension, golem.categoryId))
            assertEquals("tt0011237" to 2972L, golem.imdbId to golem.tmdbId)
            // Poster URLs point at the item's primary image and carry the image tag from the item.
            assertTrue(golem.posterUrl!!.endsWith("/Items/m1/Images/Primary?tag=p1"))

            val episodes = client.getEpisodes(session, "s1", "se1").ok().mapNotNull { MediaBrowserMapper.toEpisode(it, 3, session) }
            // Episodes come back as 2 then 1, so neither the client nor the mapper sorts them by
            // episode number.
            assertEquals(listOf(2, 1), episodes.map { it.episode })
            assertEquals(listOf("Staffel 1"), client.getSeasons(session, "s1").ok().map { it.name })

            val channels = client.getLiveTvChannels(session).ok().items.mapNotNull { MediaBrowserMapper.toChannel(it, 3, session) }
            assertEquals(listOf(1, 2), channels.map { it.number })
            // The stream URL asks for a static stream and passes the session's access token as
            // api_key.
            assertTrue(client.streamUrl(session, "m1").endsWith("/Videos/m1/stream?static=true&api_key=${session.accessToken}"))
        } finally {
            stub.stop()
        }
    }

    @Test
    fun `stremio manifest, catalog, meta and streams`() = runBlocking<Unit> {
        val stub = StremioAddonStub(File("stubs/data/stremio.json"))
        val base = stub.start()
        val client = StremioClient(http, json, Dispatchers.IO)
        try {
            // The manifest lists the add-on's resources and catalogs. supportsResource checks a
            // resource name against a content type.
            val manifest = client.getManifest(base).ok()
            assertTrue(manifest.supportsResource("stream", "movie"))
            val catalog = manifest.catalogs[0]
            val category = StremioMapper.toCategory(catalog, 5)!!
            // The category's remote id joins the catalog's type and id with a slash.
            assertEquals("movie/top", category.remoteId)

            val page1 = client.getCatalog(base, "movie", "top").ok()
            // skip moves past the first two entries, which leaves one. Extra parameters such as
            // genre narrow the catalog.
            val page2 = client.getCatalog(base, "movie", "top", skip = 2).ok()
            assertEquals(listOf(2, 1), listOf(page1.size, page2.size))
            assertEquals(listOf("Nosferatu", "Das Cabinet des Dr. Caligari"),
                client.getCatalog(base, "movie", "top", extra = mapOf("genre" to "Horror")).ok().map { it.name })

            val movie = StremioMapper.toVodItem(page1[0], 5, base, catalog)!!
            assertEquals(Triple(category.id, 1927, 9180L), Triple(movie.categoryId, movie.year, movie.durationSec))
            // A VOD item's stream URL is the add-on's stream resource for its type and id, to be
            // resolved when played.
            assertEquals("$base/stream/movie/tt0017136.json", movie.streamUrl)

            val meta = client.getMeta(base, "series", "tt5753856").ok()
            val episodes = StremioMapper.toEpisodes(meta, 5, base)
            assertEquals(listOf(1, 2), episodes.map { it.episode })
            // Series episode ids join the series, season and episode with colons, and these appear
            // as %3A in the stream URL.
            assertEquals("$base/stream/series/tt5753856%3A1%3A1.json", episodes[0].streamUrl)
            // An unknown meta id must give NotFound.
            assertEquals(AppError.NotFound(), (client.getMeta(base, "movie", "tt0000001") as AppResult.Error).error)

            val streams = client.getStreams(base, "movie", "tt0017136").ok()
            // Exactly one stream is directly playable, and its behavior hints carry the request
            // headers the player must send.
            val playable = streams.single { it.isDirectlyPlayable() }
            assertEquals("StubPlayer/1.0", playable.behaviorHints?.requestHeaders?.get("User-Agent"))
            assertFalse(streams[0].isDirectlyPlayable())
            // An entry of type tv is not mapped and gives null.
            assertNull(StremioMapper.toVodItem(page1[0].copy(type = "tv"), 5, base))
        } finally {
            stub.stop()
        }
    }
}
