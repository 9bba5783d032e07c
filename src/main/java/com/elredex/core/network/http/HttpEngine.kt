/*
 * Executes HTTP requests and decodes JSON responses. getJson and postJson build a request and pass
 * it to readJson, which decodes inside stream. stream runs the call through executeChecked, which
 * uses Call.await to suspend until OkHttp answers. Only 2xx responses reach the caller; any other
 * status closes the response and becomes an HttpStatusException carrying the code.
 */
package com.elredex.core.network.http

import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Gemeinsamer HTTP-Ausführungskern: führt Anfragen über den per [ApiHttpClient] abgeleiteten Client
 * aus, wirft bei Nicht-Erfolg [HttpStatusException] und dekodiert JSON-Antworten mit [json].
 */
internal class HttpEngine(
    client: OkHttpClient,
    val json: Json,
) {
    /**
     * The client is derived once at construction, so every call from this engine gets the call
     * timeout and the HTTPS downgrade check. The injected client is not changed by this.
     */
    private val client: OkHttpClient = ApiHttpClient.derive(client)

    /** GET + JSON-Dekodierung der Antwort mit [deserializer]. */
    suspend fun <T> getJson(
        url: HttpUrl,
        deserializer: DeserializationStrategy<T>,
        headers: Headers = NO_HEADERS,
    ): T {
        val request =
            Request.Builder()
                .url(url)
                .headers(headers)
                .get()
                .build()
        return readJson(request, deserializer)
    }

    /**
     * POST counterpart of getJson: the body is sent as UTF-8 JSON, and the response is decoded the
     * same way.
     */
    suspend fun <T> postJson(
        url: HttpUrl,
        body: JsonElement,
        deserializer: DeserializationStrategy<T>,
        headers: Headers = NO_HEADERS,
    ): T {
        // Encoding uses this engine's own json, so body serialization follows the same
        // configuration as response decoding.
        val requestBody = json.encodeToString(JsonElement.serializer(), body).toRequestBody(JSON_MEDIA_TYPE)
        val request =
            Request.Builder()
                .url(url)
                .headers(headers)
                .post(requestBody)
                .build()
        return readJson(request, deserializer)
    }

    suspend fun <T> readJson(
        request: Request,
        deserializer: DeserializationStrategy<T>,
    ): T =
        stream(request) { input ->
            json.decodeFromStream(deserializer, input)
        }

    /**
     * Streamt den Antworttext als [InputStream] an [block] und schließt Antwort und Stream immer
     * wieder, auch wenn [block] selbst scheitert.
     */
    suspend fun <R> stream(
        request: Request,
        block: suspend (InputStream) -> R,
    ): R = executeChecked(request).use { response -> response.body.byteStream().use { block(it) } }

    /**
     * The caller owns the returned response and must close it, as stream does with use.
     */
    suspend fun executeChecked(request: Request): Response {
        val response = client.newCall(request).await()
        if (!response.isSuccessful) {
            // The status is read before closing because the response is discarded afterwards; for
            // a 404 the caller sees HttpStatusException with code 404.
            val status = response.code
            response.close()
            throw HttpStatusException(status)
        }
        return response
    }

    companion object {
        /**
         * The default for callers that add no headers of their own.
         */
        val NO_HEADERS = headersOf()

        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}

/** Führt den Aufruf asynchron aus und setzt mit der Antwort fort; Abbruch der Coroutine bricht den Aufruf ab. */
internal suspend fun Call.await(): Response =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        // The call runs asynchronously on OkHttp's dispatcher, and the callback resumes the
        // suspended coroutine.
        enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response)
                }

                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }
            },
        )
    }
