/*
 * Picks the repository sync routine for the source's type and returns its report, passing each
 * routine the same source and token.
 */
package com.elredex.core.data.sync

import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType

/** Runs the sync implementation for the source's type and returns its report. */
internal class SyncReportRunner(
    private val source: SourceConfig,
    private val repository: SourceSyncRepository,
    private val token: Long,
) {
    suspend fun run(): SyncReport =
        when (source.type) {
            SourceType.M3U -> repository.syncM3u(source, token)
            SourceType.XTREAM -> repository.syncXtream(source, token)
            SourceType.PLEX -> repository.syncPlex(source, token)
            // Jellyfin and Emby share one media-browser routine.
            SourceType.JELLYFIN, SourceType.EMBY -> repository.syncMediaBrowser(source, token)
            SourceType.STREMIO -> repository.syncStremio(source, token)
        }
}
