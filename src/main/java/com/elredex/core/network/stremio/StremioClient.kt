package com.elredex.core.network.stremio

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.common.dispatchers.C0reDispatchers
import com.elredex.core.common.dispatchers.Dispatcher
import com.elredex.core.network.di.NetworkJson
import com.elredex.core.network.http.HttpEngine
import com.elredex.core.network.http.fail
import com.elredex.core.network.http.safeNetworkCall
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * Thin Stremio HTTP client. Each method builds a request URL via [StremioUrls],
 * sends `Accept: application/json`, and runs it through
 * [safeNetworkCall] on the IO dispatcher.
 */
class StremioClient internal constructor(private val engine: HttpEngine, private val ioDispatcher: CoroutineDispatcher) {

    /**
     * The injected path builds its own HttpEngine; the primary constructor takes an engine
     * directly.
     */
    @Inject
    constructor(
        okHttpClient: OkHttpClient,
        @NetworkJson json: Json,
        @Dispatcher(C0reDispatchers.IO) ioDispatcher: CoroutineDispatcher,
    ) : this(HttpEngine(okHttpClient, json), ioDispatcher)

    suspend fun getManifest(manifestUrl: String): AppResult<StremioManifest> = safeNetworkCall(ioDispatcher) {
        // toHttpUrl throws IllegalArgumentException for a malformed URL; it runs inside the
        // safeNetworkCall block, like the request itself.
        engine.getJson(StremioUrls.manifestUrl(manifestUrl).toHttpUrl(), StremioManifest.serializer(), ACCEPT_JSON)
    }

    /** Fetches a catalog from the addon at [baseUrl]; a positive [skip] is added to [extra]. */
    suspend fun getCatalog(
        baseUrl: String,
        type: String,
        id: String,
        skip: Int? = null,
        extra: Map<String, String> = emptyMap(),
    ): AppResult<List<StremioMeta>> = safeNetworkCall(ioDispatcher) {
        val merged = buildMap {
            putAll(extra)
            // Added after extra so a positive skip replaces any "skip" key from extra; null, zero
            // or negative skip leaves extra's value in place. E.g. extra {"genre": "Action",
            // "skip": "20"} with skip 100 gives genre Action and skip "100".
            if (skip != null && skip > 0) put("skip", skip.toString())
        }
        val url = StremioUrls.resource(baseUrl, "catalog", type, id, merged).toHttpUrl()
        engine.getJson(url, StremioCatalogResponse.serializer(), ACCEPT_JSON).metas
    }

    /** Fetches the meta resource from the addon at [baseUrl]; fails with NotFound when it is missing. */
    suspend fun getMeta(baseUrl: String, type: String, id: String): AppResult<StremioMeta> = safeNetworkCall(ioDispatcher) {
        val url = StremioUrls.resource(baseUrl, "meta", type, id).toHttpUrl()
        engine.getJson(url, StremioMetaResponse.serializer(), ACCEPT_JSON).meta
            ?: fail(AppError.NotFound())
    }

    /** Fetches the stream resource from the addon at [baseUrl]. */
    suspend fun getStreams(baseUrl: String, type: String, id: String): AppResult<List<StremioStream>> = safeNetworkCall(ioDispatcher) {
        val url = StremioUrls.resource(baseUrl, "stream", type, id).toHttpUrl()
        engine.getJson(url, StremioStreamResponse.serializer(), ACCEPT_JSON).streams
    }

    private companion object {
        /**
         * One immutable Headers instance shared by every request.
         */
        val ACCEPT_JSON: Headers = headersOf("Accept", "application/json")
    }
}
