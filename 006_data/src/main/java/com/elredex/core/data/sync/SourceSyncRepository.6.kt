package com.elredex.core.data.sync

import com.elredex.core.common.AppResult
import com.elredex.core.database.entity.asEntity
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.stremio.StremioMapper
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Orchestrates synchronization of a source into the local database. Each sync runs under a fresh
 * token; rows carrying older tokens are removed once the sync has finished.
 */
@Singleton
class SourceSyncRepository @Inject constructor(
    private val sessions: SourceSessions,
    private val stremio: StremioClient,
) {

    /** Streaming producer for Stremio catalogs. Each catalog is stored as a category and paged as a browse list. */
    private suspend fun syncStremio(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CONNECTING)
        val manifest = stremio.getManifest(source.url).orThrow()
        val base = sessions.stremioBase(source)
        val catalogs = manifest.catalogs
            .filter { StremioMapper.kindOf(it.type) != null && it.id != null }
        // Indexes follow the filtered list, so catalogs skipped below for required extras still
        // get a category.
        val categories = catalogs.mapIndexedNotNull { idx, c -> StremioMapper.toCategory(c, source.id, idx) }
        upsertCategories(categories, token)
        val writer = vodWriter()
        var movies = 0; var series = 0
        val warnings = mutableListOf<SyncWarning>()
        val failedKinds = mutableSetOf<ContentKind>()
        for (catalog in catalogs) {
            if (catalog.extra.any { e -> e.isRequired == true }) continue // skip catalogs needing required args
            running(source, SyncPhase.MOVIES, writer.written)
            var skip = 0
            var pages = 0
            // At most 10 pages are fetched per catalog.
            while (pages < 10) {
                // The filter above guarantees a non-null id.
                when (val result = stremio.getCatalog(base, catalog.type!!, catalog.id!!, skip)) {
                    is AppResult.Error -> {
                        // One failed page marks the whole kind failed, even if earlier pages were
                        // already written.
                        StremioMapper.kindOf(catalog.type)?.let { failedKinds.add(it) }
                        break
                    }

                    else -> {
                        val metas = result.getOrNull()
                        if (metas.isNullOrEmpty()) {
                            break
                        }
                        for (meta in metas) {
                            val item = StremioMapper.toVodItem(meta, source.id, base, catalog) ?: continue
                            // Every non-movie item counts as a series.
                            if (item.kind == ContentKind.MOVIE) movies++ else series++
                            writer.add(item.asEntity(token))
                        }
                        // Advance by the items actually received: a page of 100 metas makes the
                        // next request start at skip 100.
                        skip += metas.size
                        pages++
                    }
                }
            }
        }
        // Buffered rows must be written before stale rows are removed.
        writer.flush()
        if (movies + series == 0) warnings += SyncWarning(SyncWarningCode.ADDON_NO_CATALOGS)
        if (failedKinds.isNotEmpty()) warnings += SyncWarning(SyncWarningCode.ADDON_CATALOGS_PARTIAL)
        val keptKinds = keepIfEmpty(
            source.id,
            listOf(ContentKind.MOVIE, ContentKind.SERIES) - failedKinds,
            imported = { kind ->
                when (kind) {
                    ContentKind.MOVIE -> movies
                    ContentKind.SERIES -> series
                    else -> 0
                }
            },
            warnings = warnings,
        )
        // Old-token rows are removed here, after the flush, so a failed sync never empties the
        // library first. Kinds whose catalog fetch failed were left out of the list given to
        // keepIfEmpty.
        removeStale(source.id, token, keptKinds)
        return SyncReport(
            movies = movies,
            series = series,
            categories = categories.size,
            warnings = warnings,
        )
    }
}
