package com.elredex.core.network.trakt

import kotlinx.serialization.Serializable

/**
 * No list has a default, so every key is always sent; use empty lists when there are none.
 */
@Serializable
data class TraktHistoryRequest(
    val movies: List<TraktHistoryItem>,
    val episodes: List<TraktHistoryItem>,
    val shows: List<TraktHistoryShow>
)
