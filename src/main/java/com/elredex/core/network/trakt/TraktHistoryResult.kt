/*
 * Holds plain counts of added and not-found movies and episodes, with no serialization annotation.
 */
package com.elredex.core.network.trakt

data class TraktHistoryResult(
    val addedMovies: Int,
    val addedEpisodes: Int,
    val notFoundMovies: Int,
    val notFoundEpisodes: Int
)
