/*
 * Serializable episode record tied to a series and a source. Fields that default to null may be
 * missing from decoded input, while all others are required.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val id: Long,
    val seriesId: Long,
    val sourceId: Long,
    val remoteId: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val plot: String? = null,
    val streamUrl: String,
    val durationSec: Long? = null,
    val thumbnailUrl: String? = null,
    val imdbId: String? = null,
    val tmdbId: Long? = null,
)
