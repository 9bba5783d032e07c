package com.elredex.core.network.plex

import com.elredex.core.common.url.SourceUrls
import com.elredex.core.network.http.ServerUrls
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * URL building and required headers for the Plex API.
 *
 * Every builder takes a `server` and uses its normalized baseUrl; stream and
 * image URLs carry the server token as the `X-Plex-Token` query parameter.
 */
object PlexUrls {

    const val PRODUCT = "ElreDex"
    const val VERSION = "1.0"

    /**
     * The token goes in a header here, while stream and image URLs carry it as a query parameter.
     */
    fun headers(server: PlexServer): Headers = Headers.Builder()
        .add("Accept", "application/json")
        .add("X-Plex-Token", server.token)
        .add("X-Plex-Client-Identifier", server.clientIdentifier)
        .add("X-Plex-Product", PRODUCT)
        .add("X-Plex-Version", VERSION)
        .add("X-Plex-Platform", "Android")
        .build()

    internal fun api(server: PlexServer, vararg segments: String): HttpUrl.Builder =
        ServerUrls.build(ServerUrls.normalize(server.baseUrl), *segments)

    /**
     * Resolve a stored [partKey] to a stream URL. A server-relative part path
     * ("/library/parts/...") is mapped through [SourceUrls.path]; an
     * already-absolute URL is returned with any credential query parameters
     * stripped.
     */
    fun storedStreamUrl(sourceId: Long, partKey: String): String =
        if (partKey.startsWith("http://") || partKey.startsWith("https://")) {
            SourceUrls.stripCredentialParams(partKey)
        } else {
            SourceUrls.path(sourceId, partKey)
        }

    /**
     * Resolve a stored Plex image [path] (thumb/art path, or an already
     * absolute URL) to a loadable image URL; blank paths give null.
     */
    fun storedImageUrl(sourceId: Long, path: String?): String? {
        if (path.isNullOrBlank()) return null
        return if (path.startsWith("http://") || path.startsWith("https://")) {
            SourceUrls.stripCredentialParams(path)
        } else {
            SourceUrls.path(sourceId, path)
        }
    }

    /**
     * Build a stream URL from a raw part `key` path (e.g. "/library/parts/...")
     * against [server]'s baseUrl, with the token appended.
     */
    fun streamUrlFromPartKey(server: PlexServer, partKey: String): String =
        withToken(server, partKey)

    fun streamUrl(server: PlexServer, partId: String): String =
        api(server, "library", "parts", partId, "file")
            .addQueryParameter("X-Plex-Token", server.token)
            .build().toString()

    /** Thumbnail/poster URL for a [path]; pass [width]/[height] for a transcoded size. */
    fun imageUrl(server: PlexServer, path: String?, width: Int? = null, height: Int? = null): String? {
        if (path.isNullOrBlank()) return null
        // Absolute URLs are returned as-is, with no token added and no credential parameters
        // stripped.
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        // Transcoding needs both dimensions; if only one is given, the plain tokenized image URL
        // is used.
        return if (width != null && height != null) {
            // The segments produce the path "/photo/:/transcode". The original path goes in the
            // url parameter, not the path.
            api(server, "photo", ":", "transcode")
                .addQueryParameter("width", width.toString())
                .addQueryParameter("height", height.toString())
                .addQueryParameter("minSize", "1")
                .addQueryParameter("url", path)
                .addQueryParameter("X-Plex-Token", server.token)
                .build().toString()
        } else {
            withToken(server, path)
        }
    }

    /**
     * Resolve a server-relative Plex path to an absolute URL on [server]'s
     * normalized baseUrl, with the token appended.
     */
    private fun withToken(server: PlexServer, path: String): String {
        val base = ServerUrls.normalize(server.baseUrl)
        // Leading slashes are trimmed so exactly one separator follows the base. Any query already
        // in the path is kept, and the token is appended after it. A malformed result makes
        // toHttpUrl throw IllegalArgumentException.
        val url = (base + "/" + path.trimStart('/')).toHttpUrl()
        return url.newBuilder()
            .addQueryParameter("X-Plex-Token", server.token)
            .build().toString()
    }
}
