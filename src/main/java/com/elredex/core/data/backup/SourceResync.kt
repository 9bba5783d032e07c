package com.elredex.core.data.backup

import com.elredex.core.data.sync.SourceContentResolver
import com.elredex.core.data.sync.SourceSyncRepository
import javax.inject.Inject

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

/** Resyncs through [SourceSyncRepository.sync] and loads episodes through [SourceContentResolver.loadEpisodes]. */
class SyncSourceResync @Inject constructor(
    private val sync: SourceSyncRepository,
    private val content: SourceContentResolver,
) : SourceResync {
    override suspend fun resync(sourceId: Long): Boolean = sync.sync(sourceId)

    override suspend fun loadEpisodes(seriesId: Long): Boolean = content.loadEpisodes(seriesId)
}
