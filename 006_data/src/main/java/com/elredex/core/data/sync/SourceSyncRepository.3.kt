package com.elredex.core.data.sync

import com.elredex.core.common.AppResult
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.entity.ChannelImport
import com.elredex.core.database.util.BatchWriter
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.network.xtream.XtreamMapper
import com.elredex.core.network.xtream.XtreamUrls
import com.elredex.core.parsers.xmltv.XmltvParseStats
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SourceSyncRepository @Inject constructor(
    private val database: C0reDatabase,
    private val sessions: SourceSessions,
    private val xtream: XtreamClient,

) {
    class SyncException(val kind: SyncFailureKind, val detail: String? = null) : Exception(kind.name)

    private companion object

    suspend fun syncXtream(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CONNECTING)
        val creds = sessions.xtream(source)
            ?: throw SyncException(SyncFailureKind.CREDENTIALS_MISSING)

        // Credentials are checked before any category or row is written, so a login failure leaves
        // stored data untouched.
        xtream.authenticate(creds).orThrow()

        val warnings = mutableListOf<SyncWarning>()
        // Areas that imported cleanly; stale cleanup is limited to these.
        val completed = mutableSetOf<ContentKind>()

        // --- Live channels ---
        // Rows are written in batches as they stream in; nothing is deleted before the
        // stale cleanup below.
        running(source, SyncPhase.CHANNELS)
        // The index comes from the raw category list, so a dropped entry leaves a gap in the sort
        // order rather than shifting later categories up.
        val liveCategories = xtream.getLiveCategories(creds).orThrow()
            .mapIndexedNotNull { index, entry ->
                XtreamMapper.toCategory(entry, source.id, ContentKind.LIVE, index)
            }
        upsertCategories(liveCategories, token)

        val channelWriter =
            BatchWriter<ChannelImport>(database) { rows -> database.channelDao().upsertImports(rows) }
        // Positions count every streamed entry, including ones that fail to map, so unmapped
        // entries leave gaps: if the third entry is unmapped, the stored positions run 1, 2, 4.
        var livePosition = 0
        var liveSkipped = 0
        var liveUnmapped = 0
        val liveResult = xtream.streamLiveStreams(
            creds,
            onSkipped = { count -> liveSkipped += count },
        ) { dto ->
            livePosition++
            val mapped = XtreamMapper.toChannel(dto, source.id, livePosition, creds, token)
            if (mapped == null) liveUnmapped++ else channelWriter.add(mapped)
        }
        // A truncated stream (unexpected format) only warns; any other stream error fails the sync.
        if (liveResult is AppResult.Error && !XtreamClient.isUnexpectedFormat(liveResult.error)) {
            liveResult.orThrow()
        }
        // Flushing happens only after the error check, so a failing stream throws before the final
        // partial batch is written.
        channelWriter.flush()
        liveResult.onFailureWarn(SyncArea.LIVE, warnings)
        // Unmapped entries are folded into the skipped count before the completeness check, so
        // they also decide whether LIVE joins the cleanup set.
        liveSkipped += liveUnmapped
        warnSkipped(SyncArea.LIVE, liveSkipped, warnings)
        if (liveResult.isCompleteImport(liveSkipped)) {
            completed += ContentKind.LIVE
        }

        // --- Movies ---
        running(source, SyncPhase.MOVIES)
        val vodCategoriesResult = xtream.getVodCategories(creds)
        // A failed movie-category fetch does not abort the sync. Import continues with no
        // categories, and the check below keeps MOVIE out of stale cleanup.
        val vodCategories = vodCategoriesResult.getOrNull().orEmpty()
            .mapIndexedNotNull { index, entry ->
                XtreamMapper.toCategory(entry, source.id, ContentKind.MOVIE, index)
            }
        upsertCategories(vodCategories, token)

        val vodWriter = vodWriter()
        var vodSkipped = 0
        var vodUnmapped = 0
        val vodResult = xtream.streamVodStreams(
            creds,
            onSkipped = { count -> vodSkipped += count },
        ) { dto ->
            val mapped = XtreamMapper.toVodItem(dto, source.id, creds, token)
            if (mapped == null) vodUnmapped++ else vodWriter.add(mapped)
        }
        vodSkipped += vodUnmapped
        vodResult.onFailureWarn(SyncArea.MOVIES, warnings)
        vodWriter.flush()
        warnSkipped(SyncArea.MOVIES, vodSkipped, warnings)
        // Both the category fetch and the stream must succeed before MOVIE counts as completed.
        if (vodCategoriesResult.isSuccess && vodResult.isCompleteImport(vodSkipped)) {
            completed += ContentKind.MOVIE
        }
        val movies = vodWriter.written

        // --- Series ---
        running(source, SyncPhase.SERIES)
        val seriesCategoriesResult = xtream.getSeriesCategories(creds)
        val seriesCategories = seriesCategoriesResult.getOrNull().orEmpty()
            .mapIndexedNotNull { index, entry ->
                XtreamMapper.toCategory(entry, source.id, ContentKind.SERIES, index)
            }
        upsertCategories(seriesCategories, token)

        val seriesWriter = vodWriter()
        var seriesSkipped = 0
        var seriesUnmapped = 0
        val seriesResult = xtream.streamSeries(
            creds,
            onSkipped = { count -> seriesSkipped += count },
        ) { dto ->
            val mapped = XtreamMapper.toSeries(dto, source.id, token)
            if (mapped == null) seriesUnmapped++ else seriesWriter.add(mapped)
        }
        seriesSkipped += seriesUnmapped
        seriesResult.onFailureWarn(SyncArea.SERIES, warnings)
        seriesWriter.flush()
        warnSkipped(SyncArea.SERIES, seriesSkipped, warnings)
        // The same rule applies to series: a category failure alone is enough to keep existing
        // series rows.
        if (seriesCategoriesResult.isSuccess && seriesResult.isCompleteImport(seriesSkipped)) {
            completed += ContentKind.SERIES
        }

        val xtreamCounts = mapOf(
            ContentKind.LIVE to channelWriter.written,
            ContentKind.MOVIE to movies,
            ContentKind.SERIES to seriesWriter.written,
        )
        // Per-kind written counts are passed so that keepIfEmpty can judge each completed area by
        // how many rows it actually wrote.
        val kept = keepIfEmpty(source.id, completed, { xtreamCounts[it] ?: 0 }, warnings)
        removeStale(source.id, token, kept)

        // --- EPG ---
        val epgUrl = source.epgUrl
            ?.takeIf { it.isNotBlank() }
            ?: XtreamUrls.xmltv(creds.baseUrl, creds.username, creds.password)
        val epgStats = XmltvParseStats()
        // With no usable EPG URL on the source, the guide is fetched from the Xtream XMLTV
        // endpoint built from the same credentials.
        val programs = importEpg(source, epgUrl, token, warnings, epgStats)

        // The skipped total also counts EPG entries that failed to parse.
        return SyncReport(
            channels = channelWriter.written,
            movies = movies,
            series = seriesWriter.written,
            programs = programs,
            categories = liveCategories.size + vodCategories.size + seriesCategories.size,
            warnings = warnings,
            skipped = liveSkipped + vodSkipped + seriesSkipped + epgStats.failed,
        )
    }

}
