package com.elredex.core.network.trakt

/**
 * Trakt media, identified by its [TraktIds].
 */
sealed interface TraktMedia {
    data class Movie(override val ids: TraktIds) : TraktMedia
    data class Episode(override val ids: TraktIds) : TraktMedia
    /** An episode given by its show's ids plus season and episode number. */
    data class ShowEpisode(override val ids: TraktIds, val season: Int, val number: Int) : TraktMedia

    /**
     * For ShowEpisode these are the show's ids, not the episode's own.
     */
    val ids: TraktIds
}
