package com.elredex.core.data.backup

/**
 * Hook for resyncing an installed source.
 */
interface SourceResync {
    /** Resyncs the source with id [sourceId]. */
    suspend fun resync(sourceId: Long): Boolean

    /**
     * Loads the episodes of the series with id [seriesId]; by default does nothing and returns false.
     */
    suspend fun loadEpisodes(seriesId: Long): Boolean = false
}
