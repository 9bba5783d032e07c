// Stand-in: the small HTTP layer that every server stand-in in stubs/ runs on (JDK HttpServer, 127.0.0.1 only).
package com.elredex.core.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** One request as a stand-in sees it. */
class StubCall(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    private val headers: Map<String, String>,
    val body: String,
    /** `http://127.0.0.1:port` of the stand-in itself. */
    val origin: String,
) {
    fun header(name: String): String? = headers[name.lowercase()]
    fun json(): JsonObject = Json.parseToJsonElement(body.ifBlank { "{}" }) as JsonObject
}

class StubReply(val status: Int, val body: ByteArray, val contentType: String) {
    companion object {
        fun json(element: JsonElement, status: Int = 200) =
            StubReply(status, element.toString().toByteArray(), "application/json")
        fun text(text: String, status: Int = 200, contentType: String = "text/plain; charset=utf-8") =
            StubReply(status, text.toByteArray(), contentType)
        fun status(status: Int) = text("", status)
    }
}

/** A stand-in server: [handle] answers each request from the data it was started with. */
abstract class StubServer {
    private var server: HttpServer? = null

    abstract fun handle(call: StubCall): StubReply

    /** Binds 127.0.0.1:[port] (0 picks a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val origin = "http://127.0.0.1:${http.address.port}"
        http.createContext("/") { exchange -> exchange.use { serve(it, origin) } }
        // No executor is set, so HttpServer handles requests one at a time on its own thread.
        http.start()
        server = http
        return origin
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(exchange: HttpExchange, origin: String) {
        val uri = exchange.requestURI
        // Only the first value of a repeated header is kept.
        val call = StubCall(
            method = exchange.requestMethod,
            path = uri.rawPath.split('/').joinToString("/") { URLDecoder.decode(it, Charsets.UTF_8) },
            query = parseQuery(uri.rawQuery),
            headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() },
            body = exchange.requestBody.readBytes().decodeToString(),
            origin = origin,
        )
        // A throwing handler becomes a 500 whose body is the exception text.
        val reply = runCatching { handle(call) }.getOrElse { StubReply.text(it.toString(), 500) }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        // An empty body is sent with length -1, which HttpServer reads as no body; 0 would mean
        // chunked encoding.
        val length = if (reply.body.isEmpty()) -1L else reply.body.size.toLong()
        exchange.sendResponseHeaders(reply.status, length)
        exchange.responseBody.write(reply.body)
    }

    companion object {
        fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { part ->
                URLDecoder.decode(part.substringBefore('='), Charsets.UTF_8) to
                    URLDecoder.decode(part.substringAfter('=', ""), Charsets.UTF_8)
            }

        fun load(file: File): JsonObject = Json.parseToJsonElement(file.readText()) as JsonObject
    }
}

/** The string value of [key], whether the data file holds it as a string or a number. */
fun JsonObject.str(key: String): String? = this[key]?.strValue()

fun JsonElement.strValue(): String? = (this as? JsonPrimitive)?.contentOrNull
