package com.elredex.core.network.mediabrowser

import com.elredex.core.common.url.SourceUrls
import com.elredex.core.network.http.ServerUrls
import java.net.URLEncoder

/**
 * URL builders for media browser streaming and image endpoints.
 *
 * The stream URL passes the key as the `api_key` query parameter rather than
 * in a header, so the URL can be used directly.
 */
object MediaBrowserUrls {

    fun stream(
        session: MediaBrowserSession,
        itemId: String,
    ): String {
        val base = ServerUrls.normalize(session.serverUrl)
        return ServerUrls
            .build(base, "Videos", itemId, "stream")
            .addQueryParameter("static", "true")
            .addQueryParameter("api_key", session.accessToken)
            .build()
            .toString()
    }

    /**
     * Stream URL relative to a stored source; it carries no credentials,
     * only the encoded item id.
     */
    fun storedStream(sourceId: Long, itemId: String): String = SourceUrls.path(
        sourceId,
        "Videos/${URLEncoder.encode(itemId, "UTF-8")}/stream?static=true",
    )

    fun image(
        session: MediaBrowserSession,
        itemId: String,
        type: String = "Primary",
        tag: String? = null,
        maxWidth: Int? = null,
    ): String {
        val base = ServerUrls.normalize(session.serverUrl)
        val builder = ServerUrls
            .build(base, "Items", itemId, "Images", type)
        // A null tag or maxWidth leaves that parameter out entirely rather than sending an empty
        // value.
        if (tag != null) builder.addQueryParameter("tag", tag)
        if (maxWidth != null) builder.addQueryParameter("maxWidth", maxWidth.toString())
        return builder.build().toString()
    }
}
