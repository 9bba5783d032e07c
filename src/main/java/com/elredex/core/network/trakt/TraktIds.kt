package com.elredex.core.network.trakt

import kotlinx.serialization.Serializable

/**
 * Identifiers of a Trakt item, sent as a JSON 'ids' property. Every id is optional.
 */
@Serializable
data class TraktIds(
    val trakt: Long? = null,
    val imdb: String? = null,
    val tmdb: Long? = null,
    val tvdb: Long? = null
) {
    /** True when no id is set; a blank IMDB id counts as unset. */
    val isEmpty: Boolean
        get() = trakt == null &&
            imdb.isNullOrBlank() &&
            tmdb == null &&
            tvdb == null
}
