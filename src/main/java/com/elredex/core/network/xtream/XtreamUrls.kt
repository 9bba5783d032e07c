package com.elredex.core.network.xtream

import com.elredex.core.network.http.ServerUrls
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Constructs Xtream Codes API URLs from a normalized [XtreamCredentials].
 *
 * Stream URLs are emitted as strings, while the `player_api.php` builder returns an [HttpUrl].
 *
 * Path layout:
 *   base/{kind}/{user}/{pass}/{id}.{ext}
 *   base/xmltv.php?username=..&password=..
 *   base/player_api.php?username=..&password=..&action=..&<extra...>
 */
object XtreamUrls {

    // Known Xtream endpoint file names, passed to ServerUrls.normalize for base URL cleanup.
    private val XTREAM_ENDPOINTS = setOf(
        "player_api.php",
        "get.php",
        "xmltv.php",
        "panel_api.php",
    )

    fun normalizeBaseUrl(input: String): String = ServerUrls.normalize(input, XTREAM_ENDPOINTS)

    /** Live stream URL: base/live/{user}/{pass}/{streamId}.{ext}. */
    fun live(
        base: String,
        username: String,
        password: String,
        streamId: Any,
        ext: String = "ts",
    ): String = streamUrl(base, kind = "live", username, password, id = streamId, ext = ext)

    /** VOD stream URL: base/movie/{user}/{pass}/{streamId}.{ext}. */
    fun movie(
        base: String,
        username: String,
        password: String,
        streamId: Any,
        ext: String = "mp4",
    ): String = streamUrl(base, kind = "movie", username, password, id = streamId, ext = ext)

    /** Series episode URL: base/series/{user}/{pass}/{episodeId}.{ext}. */
    fun series(
        base: String,
        username: String,
        password: String,
        episodeId: Any,
        ext: String = "mp4",
    ): String = streamUrl(base, kind = "series", username, password, id = episodeId, ext = ext)

    /** EPG XMLTV URL: base/xmltv.php?username=..&password=... */
    fun xmltv(base: String, username: String, password: String): String {
        val root = normalizeBaseUrl(base)
        return ServerUrls.build(root, "xmltv.php")
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .build()
            .toString()
    }

    /**
     * player_api.php URL with auth query params and an optional `action` plus extras.
     */
    fun playerApi(
        credentials: XtreamCredentials,
        action: String? = null,
        params: Map<String, String> = emptyMap(),
    ): HttpUrl {
        // The raw base is normalized on every call, so callers can pass user input unchanged.
        val root = normalizeBaseUrl(credentials.baseUrl)
        val builder = ServerUrls.build(root, "player_api.php")
            .addQueryParameter("username", credentials.username)
            .addQueryParameter("password", credentials.password)
        // A null action leaves the parameter out, while an empty string still emits "action=".
        if (action != null) builder.addQueryParameter("action", action)
        // Extras are appended after the auth and action parameters, in map iteration order. A key
        // such as "username" is added a second time, not replaced.
        for ((key, value) in params) builder.addQueryParameter(key, value)
        return builder.build()
    }

    /**
     * Build `base/{kind}/{user}/{pass}/{id}.{ext}`. The id is path-encoded via
     * [HttpUrl.Builder.addPathSegment] so ids/credentials containing reserved characters are
     * escaped correctly. The trailing `{id}.{ext}` is a single segment.
     */
    private fun streamUrl(
        base: String,
        kind: String,
        username: String,
        password: String,
        id: Any,
        ext: String,
    ): String {
        // Blank or dot-only extensions fall back to "ts" for every kind, movie and series
        // included. Example: " .mkv " becomes "mkv", and "." becomes "ts".
        val cleanExt = ext.trim().trimStart('.').ifEmpty { "ts" }
        // toHttpUrl() throws IllegalArgumentException when the normalized base is not an http or
        // https URL.
        return normalizeBaseUrl(base)
            .toHttpUrl()
            .newBuilder()
            .addPathSegment(kind)
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment("$id.$cleanExt")
            .build()
            .toString()
    }
}
