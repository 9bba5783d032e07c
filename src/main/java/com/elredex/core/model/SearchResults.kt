/*
 * Groups one query's search hits into four serializable lists; missing lists decode as empty
 * through their defaults.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchResults(
    val query: String,
    val channels: List<SearchResult> = emptyList(),
    val programs: List<SearchResult> = emptyList(),
    val movies: List<SearchResult> = emptyList(),
    val series: List<SearchResult> = emptyList(),
) {
    /**
     * Has no backing field, so it is left out of serialization; it is true only when all four
     * lists are empty.
     */
    val isEmpty: Boolean get() = channels.isEmpty() && programs.isEmpty() && movies.isEmpty() && series.isEmpty()
}
