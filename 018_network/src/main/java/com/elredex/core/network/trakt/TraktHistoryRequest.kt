package com.elredex.core.network.trakt

import kotlinx.serialization.Serializable

/**
 * Neither list has a default, so both keys are always sent; use empty lists when there are none.
 */
@Serializable
data class TraktHistoryRequest(
    val movies: List<TraktHistoryItem>,
    val episodes: List<TraktHistoryItem>
)
