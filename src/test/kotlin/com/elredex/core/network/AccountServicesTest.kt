/*
 * Runs the subtitle and watch-history clients against local stub servers loaded from JSON
 * fixtures. Each test starts its stub, hands the base URL it returns to the client, and stops it
 * in a finally block. The Trakt test shares one mutable millisecond value between the stub and the
 * client's clock, so moving it steps the device-code flow through pending, slow-down, authorised,
 * reused, denied and expired. Later calls rely on tokens from earlier ones, so the order matters.
 */
package com.elredex.core.network

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.common.time.Clock
import com.elredex.core.network.di.HttpClientFactory
import com.elredex.core.network.json.C0reNetworkJson
import com.elredex.core.network.opensubtitles.OpenSubtitlesClient
import com.elredex.core.network.trakt.TraktAppCredentials
import com.elredex.core.network.trakt.TraktClient
import com.elredex.core.network.trakt.TraktDevicePollResult
import com.elredex.core.network.trakt.TraktIds
import com.elredex.core.network.trakt.TraktMedia
import com.elredex.core.network.trakt.TraktScrobbleAction
import com.elredex.core.stubs.OpenSubtitlesStub
import com.elredex.core.stubs.StubServer
import com.elredex.core.stubs.TraktApiStub
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AccountServicesTest {

    /**
     * One HTTP client serves both the clients under test and the direct fetches of links they
     * return.
     */
    private val http = HttpClientFactory.create(false)
    private val json = C0reNetworkJson.default

    @Test
    fun `opensubtitles search, login and download`() = runBlocking<Unit> {
        val stub = OpenSubtitlesStub(File("stubs/data/opensubtitles.json"))
        val client = OpenSubtitlesClient(http, json, Dispatchers.IO, stub.start())
        try {
            // The padded upper-case language code is accepted alongside "en".
            val results = client.search("os-key", query = "Metropolis", languages = listOf(" DE", "en")).ok()
            assertEquals(listOf(9001L, 9002L), results.map { it.fileId })
            // Counts, trust flag and frame rate come from the fixture's first result.
            assertEquals(Triple(1520, true, 25.0), Triple(results[0].downloadCount, results[0].fromTrusted, results[0].fps))
            // A result with no frame rate yields null.
            assertEquals(null, results[1].fps)
            assertEquals(listOf(9003L), client.search("os-key", imdbId = "tt5753856", season = 1, episode = 1).ok().map { it.fileId })
            // A blank query combined with the imdb id "x" ends in Validation.
            assertTrue((client.search("os-key", query = "  ", imdbId = "x") as AppResult.Error).error is AppError.Validation)
            // A blank API key is a Validation error, not Unauthorized.
            assertTrue((client.search(" ", query = "Metropolis") as AppResult.Error).error is AppError.Validation)
            assertEquals(AppError.Unauthorized(), (client.search("bad-key", query = "M") as AppResult.Error).error)

            assertEquals(AppError.Unauthorized(), (client.login("os-key", "demo", "nope") as AppResult.Error).error)
            // The login token is what allows the download below.
            val token = client.login("os-key", "demo", "secret").ok()
            val download = client.download("os-key", 9001, token).ok()
            // The download reports the file name and 19 remaining downloads.
            assertEquals("metropolis.de.srt" to 19, download.fileName to download.remaining)
            // The returned link is fetched directly to prove it serves the subtitle text.
            val text = http.newCall(Request.Builder().url(download.link).build()).execute().use { it.body.string() }
            assertTrue("Hallo" in text)
            // File id 1, requested without a token, ends in NotFound.
            assertEquals(AppError.NotFound(), (client.download("os-key", 1) as AppResult.Error).error)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun `trakt device login, refresh, scrobble and history`() = runBlocking<Unit> {
        // The stub and the client both read this value, so one change moves time for both.
        var now = 1_000_000L
        val stub = TraktApiStub(StubServer.load(File("stubs/data/trakt.json"))) { now }
        val base = stub.start()
        val client = TraktClient(http, json, Dispatchers.IO, Clock { now }, base)
        val app = TraktAppCredentials("trakt-client", "trakt-secret")
        // A plain local function, so it opens its own runBlocking to call the suspending poll.
        fun poll(code: String) = runBlocking { client.pollDeviceToken(app.clientId, app.clientSecret, code).ok() }
        // Opening the verification URL plays the part of the user approving the code; the response
        // is closed unread.
        fun open(url: String) = http.newCall(Request.Builder().url(url).build()).execute().close()
        try {
            assertTrue((client.requestDeviceCode(" ") as AppResult.Error).error is AppError.Validation)
            val code = client.requestDeviceCode(app.clientId).ok()
            assertEquals(5L, code.intervalSec)
            // The first poll comes before any approval.
            assertEquals(TraktDevicePollResult.Pending, poll(code.deviceCode))
            now += 1_000
            // Polling again after 1 s, inside the 5 s interval, gives SlowDown.
            assertEquals(TraktDevicePollResult.SlowDown, poll(code.deviceCode))
            open("${code.verificationUrl}?user_code=${code.userCode}")
            // 6 s moves past the interval, so this poll is accepted.
            now += 6_000
            val token = (poll(code.deviceCode) as TraktDevicePollResult.Authorized).token
            // Expiry is whole seconds plus 7,776,000 s, back in ms: now is 1,007,000 ms, so 1,007
            // s + 7,776,000 = 7,777,007 s, giving 7,777,007,000.
            assertEquals((now / 1000 + 7_776_000) * 1000, token.expiresAtMs)
            now += 6_000
            // A device code that was already exchanged gives AlreadyUsed.
            assertEquals(TraktDevicePollResult.AlreadyUsed, poll(code.deviceCode))
            assertEquals(TraktDevicePollResult.InvalidCode, poll("unknown"))

            val denied = client.requestDeviceCode(app.clientId).ok()
            // The deny flag makes the stub refuse the code.
            open("${denied.verificationUrl}?user_code=${denied.userCode}&deny=1")
            assertEquals(TraktDevicePollResult.Denied, poll(denied.deviceCode))
            val late = client.requestDeviceCode(app.clientId).ok()
            // Moving 601 s past this code's issue makes it expire.
            now += 601_000
            assertEquals(TraktDevicePollResult.Expired, poll(late.deviceCode))

            val refreshed = client.refreshToken(app, token.refreshToken).ok()
            assertTrue(refreshed.accessToken != token.accessToken)
            // The refresh token works once; reusing it is Unauthorized.
            assertEquals(AppError.Unauthorized(), (client.refreshToken(app, token.refreshToken) as AppResult.Error).error)

            val movie = TraktMedia.Movie(TraktIds(imdb = "tt0017136"))
            val access = refreshed.accessToken
            // A negative progress is clamped to 0.0.
            assertEquals("start" to 0.0, client.scrobble(app.clientId, access, TraktScrobbleAction.START, movie, -5.0).ok().let { it.action to it.progress })
            assertEquals("pause", client.scrobble(app.clientId, access, TraktScrobbleAction.PAUSE, movie, 40.0).ok().action)
            val episode = TraktMedia.ShowEpisode(TraktIds(imdb = "tt5753856"), season = 1, number = 1)
            // Stopping an episode at 95 % is reported back as "scrobble".
            assertEquals("scrobble", client.scrobble(app.clientId, access, TraktScrobbleAction.STOP, episode, 95.0).ok().action)
            assertTrue((client.scrobble(app.clientId, access, TraktScrobbleAction.START, TraktMedia.Movie(TraktIds(imdb = " ")), 1.0) as AppResult.Error).error is AppError.Validation)
            // The access token from before the refresh is refused.
            assertEquals(AppError.Unauthorized(), (client.scrobble(app.clientId, token.accessToken, TraktScrobbleAction.START, movie, 1.0) as AppResult.Error).error)

            val history = client.addToHistory(app.clientId, access, listOf(movie, TraktMedia.Movie(TraktIds(imdb = "tt9999999")),
                TraktMedia.Episode(TraktIds(imdb = "tt5753856")), TraktMedia.Movie(TraktIds()), episode), "2026-01-01T20:00:00Z").ok()
            // The id-less movie counts as neither added nor not found, and the two episode forms
            // give the two added episodes.
            assertEquals(listOf(1, 2, 1, 0), listOf(history.addedMovies, history.addedEpisodes, history.notFoundMovies, history.notFoundEpisodes))
            // A list holding only an id-less movie is a Validation error.
            assertTrue((client.addToHistory(app.clientId, access, listOf(TraktMedia.Movie(TraktIds()))) as AppResult.Error).error is AppError.Validation)
        } finally {
            stub.stop()
        }
    }
}
