package com.elredex.core.network.http

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Leitet aus dem Basis-Client den Client für JSON-Aufrufe ab: der komplette Aufruf endet
 * spätestens nach [CALL_TIMEOUT_SECONDS] Sekunden.
 */
internal object ApiHttpClient {
    /**
     * Bounds the whole call, including connect, redirects and reading the body: 180 s, compared
     * with the base client's 15 s connect and 30 s per-read limits.
     */
    const val CALL_TIMEOUT_SECONDS: Long = 180

    /**
     * Leitet den Client aus der Basis ab. `callTimeout` liegt nur auf dem abgeleiteten Client, nicht
     * auf dem Basis-Client; jede Weiterleitung wird per Netzwerk-Interceptor [HttpsDowngradeGuard]
     * gegen HTTPS→HTTP geprüft.
     */
    fun derive(base: OkHttpClient): OkHttpClient =
        base.newBuilder()
            .callTimeout(CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addNetworkInterceptor(HttpsDowngradeGuard)
            .build()
}
