/*
 * Checks the shared OkHttp client from HttpClientFactory against a MockWebServer. It covers the
 * default User-Agent, how SafeRedirectPolicy follows, strips and refuses redirects, credential
 * redaction in debug logs, and how XtreamClient turns HTTP and transport failures into AppError
 * values. Each test first queues canned responses and then issues requests. It then reads what the
 * server received with takeRequest, which returns requests in the order they arrived.
 */
package com.elredex.core.network

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.common.NetworkReason
import com.elredex.core.network.di.HttpClientFactory
import com.elredex.core.network.http.InsecureRedirectException
import com.elredex.core.network.http.NetworkErrorMapper
import com.elredex.core.network.http.SafeRedirectPolicy
import com.elredex.core.network.xtream.XtreamClient
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Protocol
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import okhttp3.Response
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HttpBaseTest {

    /**
     * The server starts when the test instance is built. JUnit 5 makes a new instance per test
     * method by default, so every test gets its own port and response queue, and stop closes it
     * again.
     */
    private val server = MockWebServer().apply { start() }

    @AfterEach
    fun stop() = server.close()

    /**
     * Builds a GET for the given path on the local server and executes it synchronously. A
     * User-Agent header is added only when ua is non-null. Callers must close the returned
     * response.
     */
    private fun get(path: String, client: okhttp3.OkHttpClient = HttpClientFactory.create(debug = false), ua: String? = null) =
        client.newCall(Request.Builder().url(server.url(path)).apply { ua?.let { header("User-Agent", it) } }.build()).execute()

    @Test
    fun `user agent is set only when the request has none`() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        get("/a").close()
        get("/b", ua = "Own/1").close()
        // The first request carried no header, so the client's own value appears. The second
        // request kept its own value, so the client must not overwrite a header that is already
        // present.
        assertEquals(HttpClientFactory.USER_AGENT, server.takeRequest().headers["User-Agent"])
        assertEquals("Own/1", server.takeRequest().headers["User-Agent"])
    }

    @Test
    fun `redirects are followed, cross-origin secrets dropped, too many refused`() {
        // A second server listens on another port, so the redirect crosses origins.
        val other = MockWebServer().apply { start() }
        server.enqueue(MockResponse.Builder().code(302).addHeader("Location", other.url("/next").toString()).build())
        other.enqueue(MockResponse.Builder().body("done").build())
        val client = HttpClientFactory.create(debug = false)
        val request = Request.Builder().url(server.url("/start")).header("X-Plex-Token", "secret").header("Accept", "x").build()
        assertEquals("done", client.newCall(request).execute().use { it.body.string() })
        val followed = other.takeRequest()
        // The credential header is dropped on the cross-origin hop, while ordinary headers such as
        // Accept travel on.
        assertNull(followed.headers["X-Plex-Token"])
        assertEquals("x", followed.headers["Accept"])
        other.close()

        // This queues one more redirect than MAX_REDIRECTS. Each relative Location resolves
        // against server, so the chain cannot end before the limit is passed.
        repeat(SafeRedirectPolicy.MAX_REDIRECTS + 1) {
            server.enqueue(MockResponse.Builder().code(301).addHeader("Location", "/loop$it").build())
        }
        val e = assertThrows(InsecureRedirectException::class.java) { get("/loop") }
        assertEquals(NetworkReason.TOO_MANY_REDIRECTS, e.reason)
        // The mapper keeps the exception's reason when it turns the exception into an
        // AppError.Network.
        val error = NetworkErrorMapper.fromThrowable(e) as AppError.Network
        assertEquals(NetworkReason.TOO_MANY_REDIRECTS, error.reason)
    }

    @Test
    fun `https to http is refused and a post becomes a get`() {
        // Runs the policy on a hand-built 303 answer to a POST, with no network involved.
        // nextRequest returns the follow-up request or null.
        fun redirect(from: String, to: String): Request? {
            val request = Request.Builder().url(from).post("x".toRequestBody()).build()
            val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(303).message("See")
                .header("Location", to).build()
            return SafeRedirectPolicy.nextRequest(request, response)
        }
        assertThrows(InsecureRedirectException::class.java) { redirect("https://a.example/x", "http://a.example/y") }
        val next = redirect("http://a.example/x", "https://a.example/y")!!
        // A 303 turns the POST into a GET with no body, and moving from http to https is allowed.
        assertEquals("GET" to null, next.method to next.body)
    }

    @Test
    fun `debug logging redacts credentials in urls`() {
        val lines = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { lines += record.message }
            override fun flush() = Unit
            override fun close() = Unit
        }
        // Captures records from the java.util.logging logger named okhttp3.OkHttpClient, where the
        // debug client's log lines are expected to arrive.
        val logger = Logger.getLogger("okhttp3.OkHttpClient")
        logger.addHandler(handler)
        try {
            server.enqueue(MockResponse())
            get("/live/user/pass/1.ts?token=abc", HttpClientFactory.create(debug = true)).close()
        } finally {
            // The logger is global to the JVM, so the handler is removed even when the request
            // throws.
            logger.removeHandler(handler)
        }
        val logged = lines.joinToString("\n")
        assertTrue("/live/***/***/1.ts?token=***" in logged, logged)
        // Neither the password path segment nor the token value may appear anywhere in the
        // captured output.
        assertFalse("pass" in logged || "abc" in logged, logged)
    }

    @Test
    fun `http failures are mapped to app errors`() = runBlocking<Unit> {
        // Each getLiveCategories call consumes the next queued response in order: 403, then 503,
        // then a malformed body.
        val client = XtreamClient(HttpClientFactory.create(false), Json, Dispatchers.IO)
        val base = server.url("/").toString()
        server.enqueue(MockResponse.Builder().code(403).build())
        server.enqueue(MockResponse.Builder().code(503).build())
        server.enqueue(MockResponse.Builder().body("{not json").build())
        assertEquals(AppError.Unauthorized(), (client.getLiveCategories(creds(base)) as AppResult.Error).error)
        assertEquals(503, ((client.getLiveCategories(creds(base)) as AppResult.Error).error as AppError.Http).code)
        assertTrue((client.getLiveCategories(creds(base)) as AppResult.Error).error is AppError.Parse)
        // With the server closed, the connection fails, and this must map to AppError.Network
        // rather than to an HTTP error.
        server.close()
        assertTrue((client.getLiveCategories(creds(base)) as AppResult.Error).error is AppError.Network)
    }

    /**
     * The base is the server's root URL with a trailing slash, paired with a fixed user and
     * password.
     */
    private fun creds(base: String) = com.elredex.core.network.xtream.XtreamCredentials(base, "u", "p")
}
