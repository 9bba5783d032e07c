/*
 * Follows redirects by hand inside an OkHttp interceptor. intercept loops on proceed followed by
 * nextRequest until nextRequest returns null. It closes each intermediate response before sending
 * the next hop. nextRequest decides whether a response counts as a redirect and resolves the
 * target against the current URL. Its rejections surface as InsecureRedirectException, which
 * NetworkErrorMapper turns into AppError.Network.
 */
package com.elredex.core.network.http

import com.elredex.core.common.NetworkReason

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Interceptor, der Redirects prüft und bereinigt, bevor ihnen gefolgt wird.
 *
 * - Höchstens [MAX_REDIRECTS] Redirects.
 * - HTTPS→HTTP und Ziele ohne http/https → [InsecureRedirectException].
 * - Cross-Origin: sensible Header (Auth/Cookies/Tokens) werden aus dem Request entfernt.
 * - 307/308 behalten Methode und Body; sonst werden Nicht-GET/HEAD-Requests zu GET ohne Body.
 */
object SafeRedirectPolicy : Interceptor {

    /**
     * hops is incremented before the check, so ten redirects are followed and the eleventh throws.
     */
    const val MAX_REDIRECTS = 10

    private val EXACT_SENSITIVE = setOf(
        "authorization", "proxy-authorization",
        "cookie", "cookie2",
        "x-plex-token", "x-emby-token", "x-emby-authorization", "x-mediabrowser-token",
        "api-key", "trakt-api-key", "referer",
    )

    /**
     * Matching is case-insensitive. For example, "X-Auth-Foo" contains "auth" and is removed,
     * "X-Plex-Product" is kept, and "X-Plex-Device" is removed.
     */
    private fun isSensitive(name: String): Boolean {
        val n = name.lowercase()
        if (n in EXACT_SENSITIVE) return true
        if ("token" in n || "auth" in n || "api-key" in n) return true
        if (n.startsWith("x-plex-") &&
            n != "x-plex-client-identifier" && n != "x-plex-product"
        ) return true
        return false
    }

    /**
     * An http to https hop on the same host counts as cross-origin, so sensitive headers are
     * stripped there as well.
     */
    fun sameOrigin(a: HttpUrl, b: HttpUrl): Boolean =
        a.scheme == b.scheme && a.host == b.host && a.port == b.port

    /** Baut den nächsten Request für einen Redirect oder liefert `null`, wenn keiner vorliegt. */
    fun nextRequest(request: Request, response: Response): Request? {
        val status = response.code
        // Any other status, such as 304, is handed back to the caller unchanged.
        if (status !in intArrayOf(300, 301, 302, 303, 307, 308)) return null
        val location = response.header("Location") ?: return null
        // A missing or unresolvable Location also returns the 3xx response itself.
        val target = request.url.resolve(location) ?: return null

        if (request.url.isHttps && !target.isHttps) throw InsecureRedirectException()
        if (target.scheme != "http" && target.scheme != "https") throw InsecureRedirectException()

        val builder = request.newBuilder().url(target)
        if (!sameOrigin(request.url, target)) {
            // Headers are removed by name, so every value of a repeated header goes.
            request.headers.names().filter { isSensitive(it) }.forEach { builder.removeHeader(it) }
        }
        val keepMethod = status == 307 || status == 308
        // With 300 to 303, POST and similar methods become a bodyless GET, and the body headers
        // are dropped with them.
        if (!keepMethod && request.method != "GET" && request.method != "HEAD") {
            builder.method("GET", null)
            builder.removeHeader("Content-Type")
            builder.removeHeader("Content-Length")
            builder.removeHeader("Transfer-Encoding")
        }
        return builder.build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var hops = 0
        while (true) {
            val response = chain.proceed(request)
            val next = try {
                nextRequest(request, response)
            } catch (e: InsecureRedirectException) {
                // Closing before rethrowing releases the rejected response's connection.
                response.close()
                throw e
            } ?: return response

            if (++hops > MAX_REDIRECTS) {
                response.close()
                throw InsecureRedirectException(NetworkReason.TOO_MANY_REDIRECTS)
            }
            response.close()
            request = next
        }
    }
}
