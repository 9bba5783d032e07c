/*
 * Builds the URLs of the Stremio add-on protocol from a user-typed address or a base URL.
 */
package com.elredex.core.network.stremio

import java.net.URLEncoder

/** URLs of the Stremio add-on protocol: `{base}/{resource}/{type}/{id}[/{extra}].json`. */
object StremioUrls {

    private const val MANIFEST = "manifest.json"

    /**
     * The manifest URL for what a user typed: `stremio://` becomes `https://`, and a base URL
     * gets `/manifest.json` appended.
     */
    fun manifestUrl(input: String): String {
        val trimmed = input.trim()
        val url = if (trimmed.startsWith("stremio://", ignoreCase = true)) {
            "https://" + trimmed.substring("stremio://".length)
        } else {
            trimmed
        }
        return if (url.substringBefore('?').endsWith("/$MANIFEST")) url else url.trimEnd('/') + "/$MANIFEST"
    }

    fun resource(
        baseUrl: String,
        resource: String,
        type: String,
        id: String,
        extra: Map<String, String> = emptyMap(),
    ): String {
        // All extras go into one path segment joined by "&". For example, skip=100 and genre "Sci
        // Fi" give "/skip=100&genre=Sci%20Fi".
        val extraPath = if (extra.isEmpty()) "" else "/" + extra.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
        // Only the id and the extras are encoded. An id such as "tt1:1:2" becomes "tt1%3A1%3A2".
        return "${baseUrl.trimEnd('/')}/$resource/$type/${encode(id)}$extraPath.json"
    }

    /**
     * URLEncoder form-encodes spaces as "+", but paths need "%20". A literal "+" in the input has
     * already become "%2B", so it is left alone.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
}
