package com.elredex.core.data.sync

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.entity.ChannelImport
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.entity.asImport
import com.elredex.core.database.util.BatchWriter
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.mediabrowser.MediaBrowserItemType
import com.elredex.core.network.mediabrowser.MediaBrowserMapper
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SourceSyncRepository @Inject constructor(
    private val database: C0reDatabase,
    private val sessions: SourceSessions,
    private val mediaBrowser: MediaBrowserClient,
) {

    // Media-browser sync: connect, list views, import movies, series and live channels, then EPG.
    suspend fun syncMediaBrowser(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CONNECTING)
        var session = sessions.mediaBrowser(source).orThrow()
        val views = mediaBrowser.getViews(session).let { result ->
            // An expired session is refreshed once before listing the views again.
            if (result is AppResult.Error && result.error is AppError.Unauthorized) {
                // The refreshed session replaces the old one for every later call. Only this views
                // request is retried; later Unauthorized errors throw.
                session = sessions.mediaBrowser(source, true).orThrow()
                mediaBrowser.getViews(session).orThrow()
            } else {
                result.orThrow()
            }
        }
        val categories = views.mapIndexedNotNull { index, view ->
            MediaBrowserMapper.toCategory(view, source.id, index)
        }
        upsertCategories(categories, token)

        var movies = 0
        var series = 0
        val writer = vodWriter()
        views.forEach { view ->
            val viewId = view.id ?: return@forEach
            running(source, SyncPhase.MOVIES, writer.written)
            var start = 0
            while (true) {
                val page = mediaBrowser.getItems(
                    session, viewId,
                    setOf(MediaBrowserItemType.MOVIE, MediaBrowserItemType.SERIES),
                    start, 200,
                ).orThrow()
                page.items.forEach { item ->
                    val vod = MediaBrowserMapper.toVodItem(item, source.id, session, viewId)
                        ?: return@forEach
                    // Every kind other than MOVIE is counted as a series.
                    if (vod.kind == ContentKind.MOVIE) movies++ else series++
                    writer.add(vod.asEntity(token))
                }
                start += page.items.size
                // A page with no items ends the loop even if hasMore stays true, so a server that
                // keeps reporting more cannot loop forever. The offset advances by the items
                // actually returned, not by the requested 200.
                if (!page.hasMore || page.items.isEmpty()) break
            }
        }
        writer.flush()

        running(source, SyncPhase.CHANNELS)
        var liveTvAvailable = true
        val channelWriter = BatchWriter<ChannelImport>(database) { database.channelDao().upsertImports(it) }
        var start = 0
        var index = 0
        while (true) {
            // Any failure here, on the first page or a later one, is taken to mean live TV is
            // unavailable. It ends the loop without failing the sync, and channels already added
            // are still flushed below.
            val page = mediaBrowser.getLiveTvChannels(session, start).getOrNull()
            if (page == null) {
                liveTvAvailable = false
                break
            }
            page.items.forEach { item ->
                MediaBrowserMapper.toChannel(item, source.id, session, index++)?.let {
                    channelWriter.add(it.asImport(token))
                }
            }
            start += page.items.size
            if (!page.hasMore || page.items.isEmpty()) break
        }
        channelWriter.flush()

        val warnings = mutableListOf<SyncWarning>()
        // When live TV failed, LIVE is left out of the kinds passed to keepIfEmpty.
        val mbKinds = if (liveTvAvailable) ContentKind.entries else listOf(ContentKind.MOVIE, ContentKind.SERIES)
        val kept = keepIfEmpty(
            source.id, mbKinds,
            imported = { kind ->
                when (kind) {
                    ContentKind.LIVE -> channelWriter.written
                    ContentKind.MOVIE -> movies
                    ContentKind.SERIES -> series
                }
            },
            warnings = warnings,
        )
        removeStale(source.id, token, kept)
        val epgUrl = source.epgUrl
        val programmes = if (!epgUrl.isNullOrBlank()) {
            importEpg(source, epgUrl, token, warnings)
        } else 0
        return SyncReport(channelWriter.written, movies, series, programmes, categories.size, warnings)
    }

}
