package com.elredex.core.data.sync

import com.elredex.core.common.AppResult
import com.elredex.core.database.entity.asEntity
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.plex.PlexMapper
import javax.inject.Singleton

@Singleton
class SourceSyncRepository(
    private val sessions: SourceSessions,
    private val plex: PlexClient,
) {
    /**
     * The exception message is always the kind's name.
     */
    class SyncException(val kind: SyncFailureKind, val detail: String? = null) : Exception(kind.name)

    /** True when a count is present and it is non-zero, or when nothing was skipped. */
    private fun isCompleteImport(result: AppResult<Int>, skipped: Int): Boolean =
        result.getOrNull()?.let { it != 0 || skipped <= 0 } == true

    private fun warnSkipped(area: SyncArea, skipped: Int, out: MutableList<SyncWarning>) {
        if (skipped > 0) out += SyncWarning(SyncWarningCode.SKIPPED_ENTRIES, area, skipped)
    }

    // --- Plex -----------------------------------------------------------------------------

    internal suspend fun syncPlex(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CONNECTING)
        val server = sessions.plex(source) ?: throw SyncException(SyncFailureKind.PLEX_TOKEN_MISSING)
        val sections = orThrow(plex.getLibrarySections(server))
        val categories = sections.mapIndexedNotNull { index, section -> PlexMapper.toCategory(section, source.id, index) }
            .also { upsertCategories(it, token) }
        val batch = vodWriter()
        var movies = 0; var series = 0
        for (section in sections) {
            // Sections skipped here still became categories above.
            val sectionKey = section.key ?: continue
            val kind = PlexMapper.kindOf(section.type) ?: continue
            running(source, if (kind == ContentKind.MOVIE) SyncPhase.MOVIES else SyncPhase.SERIES,
                batch.written)
            var offset = 0
            // Page through the section until an empty page or the reported total is reached.
            while (true) {
                val page = orThrow(plex.getSectionItems(server, sectionKey, offset, 200))
                page.items.forEach { meta ->
                    PlexMapper.toVodItem(meta, source.id, server, sectionKey)?.let {
                        // Only items the mapper accepts are counted, and any kind other than MOVIE
                        // counts as a series.
                        if (it.kind == ContentKind.MOVIE) movies++ else series++
                        batch.add(it.asEntity(token))
                    }
                }
                // Advance by the items actually returned, not the 200 requested, so a short page
                // does not skip entries.
                offset += page.items.size
                // A null totalSize makes the check compare offset with itself, so paging stops
                // after one page. An empty page also stops the loop when the server reports a
                // larger total than it returns.
                if (page.items.isEmpty() || offset >= (page.totalSize ?: offset)) break
            }
        }
        batch.flush()
        val warnings = mutableListOf<SyncWarning>()
        val staleKinds = keepIfEmpty(source.id, listOf(ContentKind.MOVIE, ContentKind.SERIES), {
            when (it) {
                ContentKind.MOVIE -> movies
                ContentKind.SERIES -> series
                else -> 0
            }
        }, warnings)
        // Runs only after flush, so every item written in this pass is stored first.
        removeStale(source.id, token, staleKinds)
        return SyncReport(movies = movies, series = series, categories = categories.size, warnings = warnings)
    }
}
