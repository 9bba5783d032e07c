/*
 * An OkHttp interceptor that adds one fixed User-Agent to outgoing requests.
 */
package com.elredex.core.network.http

import okhttp3.Interceptor
import okhttp3.Response

/** Sets [userAgent] on requests that carry no User-Agent of their own; a per-request value wins. */
class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A request that already has the header is passed on unchanged.
        if (request.header("User-Agent") != null) return chain.proceed(request)
        // Otherwise the header is set on a rebuilt copy of the request.
        return chain.proceed(request.newBuilder().header("User-Agent", userAgent).build())
    }
}
