package com.elredex.core.network.http

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Netzwerk-Interceptor: eine Weiterleitung einer HTTPS-Anfrage, deren `Location`-Ziel kein HTTPS ist,
 * wird mit einer [InsecureRedirectException] abgebrochen.
 */
internal object HttpsDowngradeGuard : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // Only HTTPS requests answered with a redirect are checked; every other response passes
        // through.
        if (!request.url.isHttps || !response.isRedirect) return response

        // A relative Location resolves against the request URL. A missing or unparseable value
        // yields null and passes.
        val target = response.header("Location")?.let { request.url.resolve(it) }
        if (target != null && !target.isHttps) {
            response.close()
            throw InsecureRedirectException()
        }
        return response
    }
}
