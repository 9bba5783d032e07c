/*
 * Decodes one stream entry of an add-on and decides whether a player can open it directly.
 */
package com.elredex.core.network.stremio

import kotlinx.serialization.Serializable

/** One stream of an item: a direct URL, or a torrent, YouTube or external link. */
@Serializable
data class StremioStream(
    val url: String? = null,
    val name: String? = null,
    val title: String? = null,
    val infoHash: String? = null,
    val ytId: String? = null,
    val externalUrl: String? = null,
    val behaviorHints: StremioBehaviorHints? = null,
) {
    /** True for a plain http(s) URL that a player can open itself. */
    fun isDirectlyPlayable(): Boolean {
        // A null URL becomes empty, and surrounding spaces are trimmed so they do not fail the
        // prefix check.
        val u = url?.trim().orEmpty()
        return infoHash == null && ytId == null &&
            (u.startsWith("http://", ignoreCase = true) || u.startsWith("https://", ignoreCase = true))
    }
}
