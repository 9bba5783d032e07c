/*
 * Runs XtreamClient, XtreamMapper and XtreamUrls against a local panel stub fed from
 * stubs/data/xtream.json. It covers login, category and stream listing, series info, and the
 * playable and XMLTV URLs. Each test gets a fresh stub and client through the field initialisers
 * and stops the stub afterwards. Source id 7 runs through every mapping call, so all ids and
 * internal URLs carry it.
 */
package com.elredex.core.network

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.model.CatchupType
import com.elredex.core.model.ContentKind
import com.elredex.core.network.di.HttpClientFactory
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.network.xtream.XtreamCredentials
import com.elredex.core.network.xtream.XtreamMapper
import com.elredex.core.network.xtream.XtreamUrls
import com.elredex.core.stubs.XtreamPanelStub
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Unwraps a Success or throws IllegalStateException naming the actual result; the other tests in
 * this package use it too. A Success whose data is null also throws, so it only suits non-null
 * results.
 */
fun <T> AppResult<T>.ok(): T = (this as? AppResult.Success)?.data ?: error("expected success, got $this")

class XtreamClientTest {

    private val stub = XtreamPanelStub(File("stubs/data/xtream.json"))
    private val base = stub.start()
    private val http = HttpClientFactory.create(false)
    private val client = XtreamClient(http, C0reNetworkJson.default, Dispatchers.IO)
    // These credentials point at the full player_api.php endpoint, while some calls below pass the
    // bare base; both forms must work.
    private val creds = XtreamCredentials("$base/player_api.php", "demo", "secret")

    @AfterEach
    fun stop() = stub.stop()

    @Test
    fun `authenticate checks the password`() = runBlocking<Unit> {
        val account = client.authenticate(creds).ok()
        assertEquals("demo" to 1, account.userInfo.username to account.userInfo.auth)
        assertEquals("http", account.serverInfo?.serverProtocol)
        // A login that differs only in a wrong password must map to Unauthorized.
        val refused = client.authenticate(base, "demo", "wrong") as AppResult.Error
        assertEquals(AppError.Unauthorized(), refused.error)
    }

    @Test
    fun `categories and streams are listed and mapped`() = runBlocking<Unit> {
        val categories = client.getLiveCategories(creds).ok().mapNotNull { XtreamMapper.toCategory(it, 7, ContentKind.LIVE) }
        assertEquals(listOf("Nachrichten", "Sport"), categories.map { it.name })

        var skipped = 0
        val live = mutableListOf<com.elredex.core.network.xtream.XtreamLiveStream>()
        // The streaming call hands each decoded stream to the block and reports dropped entries
        // through onSkipped. It returns 2 delivered streams while 1 entry was skipped.
        assertEquals(2, client.streamLiveStreams(creds, onSkipped = { skipped += it }) { live += it }.ok())
        assertEquals(1, skipped)
        // The categoryId filter leaves only stream 102, from category 2.
        assertEquals(listOf(102L), client.getLiveStreams(creds, categoryId = "2").ok().map { it.streamId })

        val channel = XtreamMapper.toChannel(live[0], 7, creds)!!
        assertEquals(categories[0].id, channel.categoryId)
        assertEquals("c0re://source/7/live/101.ts", channel.streamUrl)
        assertEquals(CatchupType.XTREAM to 3, channel.catchupType to channel.catchupDays)

        val movie = XtreamMapper.toMovie(client.getVodStreams(creds).ok().single(), 7, creds)!!
        // addedAt is in milliseconds, and the TMDB id and year come from the panel's movie entry.
        assertEquals(Triple("mkv", 1_600_000_000_000L, 19L), Triple(movie.containerExtension, movie.addedAt, movie.tmdbId))
        assertEquals(1927, movie.year)
        val series = XtreamMapper.toSeries(client.getSeries(creds).ok().single(), 7)!!
        assertEquals(Triple(ContentKind.SERIES, 5400L, "http://127.0.0.1/b/301.jpg"), Triple(series.kind, series.durationSec, series.backdropUrl))
        assertEquals(1970, series.year)
    }

    @Test
    fun `series info gives sorted episodes with their season`() = runBlocking<Unit> {
        val info = client.getSeriesInfo(creds, 301).ok()
        assertEquals("Tatort", info.info?.name)
        val episodes = XtreamMapper.toEpisodes(info, 7, creds)
        assertEquals(listOf(1 to 1, 1 to 2), episodes.map { it.season to it.episode })
        assertEquals(Triple(5300L, "http://127.0.0.1/e/3011.jpg", "c0re://source/7/series/3011.mp4"),
            Triple(episodes[0].durationSec, episodes[0].thumbnailUrl, episodes[0].streamUrl))
        // Episodes and series share ids built by seriesId from the source and series id, so the
        // two can be joined.
        assertEquals(XtreamMapper.seriesId(7, 301), episodes[1].seriesId)
        // An unknown series id gives NotFound.
        assertEquals(AppError.NotFound(), (client.getSeriesInfo(creds, 999) as AppResult.Error).error)
    }

    @Test
    fun `stream and xmltv urls reach the panel`() {
        fun fetch(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body.string() }
        // The live builder accepts a base that already ends in get.php. All three builders yield
        // URLs that the stub answers with the matching content.
        assertEquals(200 to "live 101", fetch(XtreamUrls.live("$base/get.php", "demo", "secret", 101)))
        assertEquals(200 to "movie 201", fetch(XtreamUrls.movie(base, "demo", "secret", 201, ".mkv")))
        assertEquals(200 to "series 3011", fetch(XtreamUrls.series(base, "demo", "secret", "3011")))
        // A wrong password in the stream URL makes the panel answer 401.
        assertEquals(401, fetch(XtreamUrls.live(base, "demo", "nope", 101)).first)
        assertTrue("Tagesschau" in fetch(XtreamUrls.xmltv(base, "demo", "secret")).second)
        // A live stream with all fields at their defaults cannot be mapped and gives null.
        assertNull(XtreamMapper.toChannel(com.elredex.core.network.xtream.XtreamLiveStream(), 7, creds))
    }
}
