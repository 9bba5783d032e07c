package com.elredex.core.network.trakt

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The entries Trakt could not match; only their count is read. */
@Serializable
data class TraktNotFound(
    val movies: List<JsonElement>? = null,
    val episodes: List<JsonElement>? = null,
)
