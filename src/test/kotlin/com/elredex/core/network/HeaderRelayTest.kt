/*
 * Checks a local relay that fetches upstream streams with registered User-Agent and Referer
 * headers and rewrites HLS and DASH manifests so that follow-up requests go back through it. A
 * MockWebServer plays upstream; responses are queued in the order the relay will request them.
 * Registering returns a relay URL whose first path segment is an access token; the test then
 * checks header forwarding, URL rewriting, token refusal and the request count. An oversized
 * manifest must fail its request without throwing on the relay's thread.
 */
package com.elredex.core.network

import com.elredex.core.network.cast.HeaderRelay
import java.io.IOException
import java.net.InetAddress
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HeaderRelayTest {

    @Test
    fun `relay fetches with the registered headers and rewrites hls and dash`() {
        val upstream = MockWebServer().apply { start() }
        // A loopback address makes the relay URLs point at this machine.
        val relay = HeaderRelay(addressProvider = { InetAddress.getLoopbackAddress() })
        // Without retries, the relay dropping a connection surfaces as the IOException expected
        // below.
        val client = OkHttpClient.Builder().retryOnConnectionFailure(false).build()
        fun fetch(url: String) = client.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body.string() }
        try {
            // Registering before start gives null.
            assertNull(relay.register(upstream.url("/x").toString(), "UA", null))
            assertTrue(relay.start())
            val hls = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg1.ts\n\n"
            upstream.enqueue(MockResponse.Builder().addHeader("Content-Type", "application/vnd.apple.mpegurl").body(hls).build())
            upstream.enqueue(MockResponse.Builder().body("segment").build())
            val url = relay.register(upstream.url("/live/index.m3u8?tok=1").toString(), "StubPlayer/2", "http://ref.example/")!!
            // The headers stay inside the relay; the returned URL contains neither.
            assertFalse("StubPlayer" in url || "ref.example" in url)

            val (code, playlist) = fetch(url)
            assertEquals(200, code)
            val first = upstream.takeRequest()
            // The upstream request carries the registered User-Agent and Referer.
            assertEquals("StubPlayer/2" to "http://ref.example/", first.headers["User-Agent"] to first.headers["Referer"])
            val lines = playlist.lines()
            val origin = url.substringBefore("/index.m3u8")
            // The relative key URI becomes an absolute relay URL with a "u" parameter.
            assertTrue(lines[1].startsWith("#EXT-X-KEY:METHOD=AES-128,URI=\"$origin/key.bin?u="), lines[1])
            assertTrue(lines[3].startsWith("$origin/seg1.ts?u="), lines[3])
            assertEquals(200 to "segment", fetch(lines[3]))
            // The segment resolves against the playlist's directory.
            assertEquals("/live/seg1.ts", upstream.takeRequest().url.encodedPath)

            val mpd = "<MPD><BaseURL>${upstream.url("/dash/")}</BaseURL><BaseURL>rel/</BaseURL></MPD>"
            upstream.enqueue(MockResponse.Builder().addHeader("Content-Type", "application/dash+xml").body(mpd).build())
            val dashUrl = relay.register(upstream.url("/dash/manifest.mpd").toString(), null, "http://ref.example/")!!
            val dash = fetch(dashUrl).second
            val hostPort = "${upstream.hostName}:${upstream.port}"
            // An absolute BaseURL is rewritten into the relay's "~/scheme/host:port/path" form.
            assertTrue("<BaseURL>${dashUrl.substringBefore("/manifest.mpd")}/~/http/$hostPort/dash/</BaseURL>" in dash, dash)
            // A relative BaseURL is left as it is.
            assertTrue("<BaseURL>rel/</BaseURL>" in dash)

            // The token is the first path segment after the host.
            val token = url.removePrefix("http://").split('/')[1]
            assertEquals(403, fetch(url.replace(token, "wrong-token")).first)
            // Three requests were served (playlist, segment, manifest); the one refused with 403
            // is not counted.
            assertEquals(3, relay.requestCount)

            // An oversized manifest ends its request quietly: nothing escapes into the relay's threads.
            val uncaught = mutableListOf<Throwable>()
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // Only exceptions from threads named "header-relay" are collected.
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> if (thread.name == "header-relay") uncaught += e }
            try {
                // A manifest of 9 MiB (9 × 1,048,576 bytes) of padding.
                upstream.enqueue(MockResponse.Builder().addHeader("Content-Type", "application/dash+xml").body("<MPD>${" ".repeat(9 shl 20)}</MPD>").build())
                val big = relay.register(upstream.url("/dash/big.mpd").toString(), null, "http://ref.example/")!!
                assertThrows(IOException::class.java) { fetch(big) }
                // Gives the relay thread time to finish before the collected list is checked.
                Thread.sleep(500)
                assertEquals(emptyList<Throwable>(), uncaught)
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(previous)
            }
        } finally {
            relay.stop()
            upstream.close()
        }
        assertFalse(relay.isRunning)
        // A user agent unlike the third argument needs the relay; one matching it up to case and
        // padding, with a blank referer, does not.
        assertTrue(HeaderRelay.needsRelay("VLC", null, "Default"))
        assertFalse(HeaderRelay.needsRelay(" default ", " ", "Default"))
    }
}
