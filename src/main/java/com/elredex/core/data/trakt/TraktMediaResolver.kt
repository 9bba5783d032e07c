package com.elredex.core.data.trakt

import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem
import com.elredex.core.network.trakt.TraktIds
import com.elredex.core.network.trakt.TraktMedia

/**
 * Maps items to a [TraktMedia] directly from their IMDb/TMDB ids. Returns null when
 * there's no usable id.
 */
object TraktMediaResolver {

    fun movie(item: VodItem): TraktMedia? = ids(item.imdbId, item.tmdbId)?.let { TraktMedia.Movie(it) }

    /**
     * @param series The parent series metadata, used as a fallback to identify the
     *   show when the episode itself has no id.
     */
    fun episode(episode: Episode, series: VodItem?): TraktMedia? {
        ids(episode.imdbId, episode.tmdbId)?.let { return TraktMedia.Episode(it) }
        // Series ids only identify the show, so season and episode must both be positive to locate
        // the episode; otherwise null.
        if (series != null && episode.season > 0 && episode.episode > 0) {
            return ids(series.imdbId, series.tmdbId)
                ?.let { TraktMedia.ShowEpisode(it, episode.season, episode.episode) }
        }
        return null
    }

    private fun ids(imdb: String?, tmdb: Long?): TraktIds? {
        // A blank IMDb id counts as absent; with no TMDB id either, there's nothing to send.
        if (imdb.isNullOrBlank() && tmdb == null) return null
        return TraktIds(imdb = imdb?.ifBlank { null }, tmdb = tmdb)
    }
}
