package com.elredex.core.model

/**
 * Playback resolution: turns content urls into playable streams.
 */
interface ContentResolver {
    /** Resolve a content url to a playable stream. */
    suspend fun resolvePlayback(sourceId: Long, url: String): ResolvedStream?

    /** Load the episodes of a series. Returns true on success. */
    suspend fun loadEpisodes(seriesId: Long): Boolean

    /**
     * Turn a content url into a fetchable media URL, or null when it cannot be resolved. Defaults
     * to identity.
     */
    suspend fun resolveUrl(url: String): String? = url
}
