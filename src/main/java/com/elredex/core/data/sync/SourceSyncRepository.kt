/*
 * Imports content from configured sources into the local database and reports progress through a
 * status flow. sync loads a source's config and credentials under a mutex, runs a SyncReportRunner
 * on the IO dispatcher, and turns its report or exception into a Finished or Failed status.
 * syncAll repeats this for each enabled source and then trims old EPG data. The methods for M3U,
 * Xtream, Plex, the media browser and Stremio each take a Long token, stamp it on the rows they
 * upsert, and pass it to removeStale for the content kinds they judge complete. importEpg is
 * shared by the M3U, Xtream and media-browser paths, and it turns EPG failures into warnings.
 */
package com.elredex.core.data.sync

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.common.time.Clock
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.entity.ChannelImport
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.entity.asImport
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.database.util.BatchWriter
import com.elredex.core.database.util.inWriteTransaction
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.Category
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.UserAgents
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.mediabrowser.MediaBrowserItemType
import com.elredex.core.network.mediabrowser.MediaBrowserMapper
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.plex.PlexMapper
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.stremio.StremioMapper
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.network.xtream.XtreamMapper
import com.elredex.core.network.xtream.XtreamUrls
import com.elredex.core.parsers.xmltv.XmltvParseStats
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class SourceSyncRepository @Inject constructor(
    private val localContent: LocalContentOpener,
    private val database: C0reDatabase,
    private val sources: SourceRepository,
    private val preferences: UserPreferencesRepository,
    private val secureStorage: SecureStorage,
    private val sessions: SourceSessions,
    private val http: HttpStreams,
    private val playlistImporter: PlaylistImporter,
    private val epgImporter: EpgImporter,
    private val xtream: XtreamClient,
    private val plex: PlexClient,
    private val mediaBrowser: MediaBrowserClient,
    private val stremio: StremioClient,
    private val clock: Clock,
) {
    /**
     * Held for the whole of sync, so two sources are never imported at the same time. syncAll
     * releases it between sources, and cleanupEpg runs outside it.
     */
    private val mutex = Mutex()
    /**
     * The only writer of the status. sync sets Finished or Failed, running sets Running, and
     * resetStatus sets Idle.
     */
    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Idle)

    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    /** Syncs every enabled source. Returns true if all succeeded. */
    suspend fun syncAll(): Boolean {
        var allOk = true
        for (source in sources.enabledSources()) {
            // A failed or missing source does not stop the loop. The flag only records that at
            // least one call returned false.
            if (!sync(source.id)) allOk = false
        }
        // Runs even when some sources failed. It is not wrapped in a try, so an exception from it
        // reaches the caller of syncAll.
        cleanupEpg()
        return allOk
    }

    /** Syncs a single source. Returns true on success. */
    suspend fun sync(sourceId: Long): Boolean = mutex.withLock {
        // An unknown id or missing full source returns false without changing the status, so
        // observers see no Failed state for it.
        val config = sources.get(sourceId) ?: return@withLock false
        val source = secureStorage.fullSource(config) ?: return@withLock false

        // Taken before the import starts and handed to the runner. markSynced below uses a second,
        // later reading of the clock.
        val importedAt = clock.nowMs()
        try {
            // The runner gets this repository, and the mutex stays held across the dispatcher
            // switch.
            val report = withContext(Dispatchers.IO) {
                SyncReportRunner(source, this@SourceSyncRepository, importedAt).run()
            }
            sources.markSynced(source.id, clock.nowMs())
            _status.value = SyncStatus.Finished(source.id, report)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // SyncFailureKind.of yields a pair of failure kind and message. The pair is used both
            // here and when building warnings.
            val (kind, message) = SyncFailureKind.of(e)
            _status.value = SyncStatus.Failed(source.id, kind, message)
            false
        }
    }

    /** Resets the status back to Idle. */
    fun resetStatus() {
        _status.value = SyncStatus.Idle
    }

    /** Effective User-Agent for [source]. */
    private suspend fun syncUserAgent(source: SourceConfig): String? {
        val custom = source.userAgent
        val defaults = preferences.preferences.first().defaultUserAgents
        // A custom agent on the source is combined with the preference defaults through
        // UserAgents.effective. The formatted result may be null, and callers pass it to
        // UserAgents.parse.
        return UserAgents.format(UserAgents.effective(custom, defaults))
    }

    /**
     * processed is a running count supplied by importers or writers. It defaults to 0 when a phase
     * starts.
     */
    internal fun running(source: SourceConfig, phase: SyncPhase, processed: Int = 0) {
        _status.value = SyncStatus.Running(source.id, source.name, phase, processed)
    }

    private companion object {
        /**
         * Page size for the Plex and media-browser item requests.
         */
        const val PAGE_SIZE = 200
        /**
         * Caps the number of catalog requests per Stremio catalog.
         */
        const val MAX_STREMIO_PAGES = 10
        const val DAY_MS = 86_400_000L
    }

    /** Playlist M3U: importa en una transacción de escritura, elimina lo obsoleto, guarda las
     *  credenciales embebidas e importa el EPG. Progreso CHANNELS. */
    internal suspend fun syncM3u(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CHANNELS)
        val userAgent = syncUserAgent(source)
        // The download, playlist import and stale removal all run inside one inWriteTransaction
        // block. The stale cleanup therefore sees the rows this import just stamped with the
        // token.
        val summary = database.inWriteTransaction {
            val url = source.url
            val result = if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
                // Both the response and its byte stream are closed by use once the importer
                // returns or throws.
                http.execute(url, UserAgents.parse(userAgent)).use { response ->
                    response.body.byteStream().use { input ->
                        playlistImporter.import(source.id, input, token, clock.nowMs()) {
                            running(source, SyncPhase.CHANNELS, processed = it)
                        }
                    }
                }
            } else {
                // When the local opener returns null, the sync fails with FILE_UNREADABLE instead
                // of importing nothing.
                openLocal(url)?.use { input ->
                    playlistImporter.import(source.id, input, token, clock.nowMs()) {
                        running(source, SyncPhase.CHANNELS, processed = it)
                    }
                } ?: throw SyncException(SyncFailureKind.FILE_UNREADABLE)
            }
            // Every content kind is cleaned here without going through keepIfEmpty. Any kind the
            // playlist no longer carries loses its rows from earlier syncs.
            removeStale(source.id, token, ContentKind.entries)
            result
        }
        // Only the username (kept as userId, where StreamUrlResolver reads it) and the password are
        // replaced. Other stored credential fields are kept, and a default object is used when none exist.
        summary.credentials?.let { imported ->
            val existing = secureStorage.credentials(source.id) ?: SourceCredentials()
            secureStorage.setCredentials(source.id, existing.copy(userId = imported.username, password = imported.password))
        }
        // La URL de EPG configurada prevalece sobre la declarada en el playlist.
        val epgUrl = source.epgUrl?.takeIf { it.isNotBlank() } ?: summary.epgUrls.firstOrNull()
        val warnings = mutableListOf<SyncWarning>()
        if (!summary.headerPresent) warnings.add(SyncWarning(SyncWarningCode.PLAYLIST_NO_HEADER))
        if (summary.unsanitized > 0) warnings.add(SyncWarning(SyncWarningCode.UNSANITIZED_ENTRIES, count = summary.unsanitized))
        // Created here so that XMLTV parse failures can be added to the playlist's own failed
        // count in the report.
        val xmltv = XmltvParseStats()
        // When neither the source nor the playlist gives a URL, importEpg is not called and the
        // report shows 0 programmes.
        val programs = epgUrl?.let { importEpg(source, it, token, warnings, xmltv) } ?: 0
        return SyncReport(
            channels = summary.channels,
            movies = summary.movies,
            series = summary.series,
            programs = programs,
            categories = summary.categories,
            warnings = warnings,
            skipped = summary.skipped,
            failed = summary.failed + xmltv.failed,
            duplicates = summary.duplicates,
        )
    }

    suspend fun syncXtream(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CONNECTING)
        // A null session means no stored Xtream credentials, so the sync fails before any network
        // call.
        val creds = sessions.xtream(source)
            ?: throw SyncException(SyncFailureKind.CREDENTIALS_MISSING)

        // An authentication error throws through orThrow, so nothing is written for a bad login.
        xtream.authenticate(creds).orThrow()

        val warnings = mutableListOf<SyncWarning>()
        // Areas that imported cleanly; stale cleanup is limited to these.
        val completed = mutableSetOf<ContentKind>()

        // --- Live channels ---
        // Rows are written in batches as they stream in; nothing is deleted before the
        // stale cleanup below.
        running(source, SyncPhase.CHANNELS)
        // Live categories are required: a failure here aborts the sync. Movie and series
        // categories fall back to an empty list.
        val liveCategories = xtream.getLiveCategories(creds).orThrow()
            .mapIndexedNotNull { index, entry ->
                XtreamMapper.toCategory(entry, source.id, ContentKind.LIVE, index)
            }
        upsertCategories(liveCategories, token)

        val channelWriter =
            BatchWriter<ChannelImport>(database) { rows -> database.channelDao().upsertImports(rows) }
        // Positions count every streamed entry, including ones that fail to map, so unmapped
        // entries leave gaps: if the third entry is unmapped, the stored positions run 0, 1, 3.
        var liveSkipped = 0
        // Counts entries the handler could not map. It is added to the server-reported skips after
        // streaming.
        val liveUnmapped = AtomicInteger()
        val liveHandler = LiveStreamHandler(source, creds, AtomicInteger(), liveUnmapped, channelWriter, token, this)
        // onSkipped adds the counts the client reports to a local variable. The variable is only
        // read after the call returns.
        val liveResult = xtream.streamLiveStreams(
            creds,
            onSkipped = { count -> liveSkipped += count },
            onItem = liveHandler::handle,
        )
        // A truncated stream (unexpected format) only warns; any other stream error fails the sync.
        if (liveResult is AppResult.Error && !XtreamClient.isUnexpectedFormat(liveResult.error)) {
            // Turns any error other than an unexpected format into a SyncException, which ends the
            // Xtream sync.
            liveResult.orThrow()
        }
        // Flushed before any warnings or counts are read, so channelWriter.written includes the
        // last partial batch.
        channelWriter.flush()
        // Only a truncated stream reaches this point as an Error, and it becomes an AREA_FAILED
        // warning for LIVE.
        liveResult.onFailureWarn(SyncArea.LIVE, warnings)
        liveSkipped += liveUnmapped.get()
        warnSkipped(SyncArea.LIVE, liveSkipped, warnings)
        // For example, a successful result of 0 with 3 skipped entries is not complete, so LIVE
        // rows from earlier syncs are left in place.
        if (liveResult.isCompleteImport(liveSkipped)) {
            completed += ContentKind.LIVE
        }

        // --- Movies ---
        running(source, SyncPhase.MOVIES)
        // A category error does not stop the movie import. It does keep MOVIE out of completed, so
        // no movie rows are deleted.
        val vodCategoriesResult = xtream.getVodCategories(creds)
        val vodCategories = vodCategoriesResult.getOrNull().orEmpty()
            .mapIndexedNotNull { index, entry ->
                XtreamMapper.toCategory(entry, source.id, ContentKind.MOVIE, index)
            }
        upsertCategories(vodCategories, token)

        val vodWriter = vodWriter()
        var vodSkipped = 0
        val vodUnmapped = AtomicInteger()
        val vodResult = xtream.streamVodStreams(
            creds,
            onSkipped = { count -> vodSkipped += count },
            onItem = VodHandler(source, creds, vodUnmapped, vodWriter, token)::handle,
        )
        // Unmapped entries are counted as skipped, just as for live channels.
        vodSkipped += vodUnmapped.get()
        vodResult.onFailureWarn(SyncArea.MOVIES, warnings)
        vodWriter.flush()
        warnSkipped(SyncArea.MOVIES, vodSkipped, warnings)
        if (vodCategoriesResult.isSuccess && vodResult.isCompleteImport(vodSkipped)) {
            completed += ContentKind.MOVIE
        }
        // Read after the flush so that the last batch is counted.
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
        val seriesUnmapped = AtomicInteger()
        val seriesResult = xtream.streamSeries(
            creds,
            onSkipped = { count -> seriesSkipped += count },
            onItem = SeriesHandler(source, seriesUnmapped, seriesWriter, token)::handle,
        )
        seriesSkipped += seriesUnmapped.get()
        seriesResult.onFailureWarn(SyncArea.SERIES, warnings)
        seriesWriter.flush()
        warnSkipped(SyncArea.SERIES, seriesSkipped, warnings)
        if (seriesCategoriesResult.isSuccess && seriesResult.isCompleteImport(seriesSkipped)) {
            completed += ContentKind.SERIES
        }

        val xtreamCounts = mapOf(
            ContentKind.LIVE to channelWriter.written,
            ContentKind.MOVIE to movies,
            ContentKind.SERIES to seriesWriter.written,
        )
        // Only kinds that imported cleanly are checked. Among those, a kind with zero imported
        // rows is kept only when nothing is stored for it yet.
        val kept = keepIfEmpty(source.id, completed, { xtreamCounts[it] ?: 0 }, warnings)
        removeStale(source.id, token, kept)

        // --- EPG ---
        val epgUrl = source.epgUrl
            ?.takeIf { it.isNotBlank() }
            ?: XtreamUrls.xmltv(creds.baseUrl, creds.username, creds.password)
        val epgStats = XmltvParseStats()
        // importEpg reports failures as warnings, so an EPG problem never fails the Xtream sync.
        val programs = importEpg(source, epgUrl, token, warnings, epgStats)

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

    /** True when a count is present and it is non-zero, or when nothing was skipped. */
    private fun AppResult<Int>.isCompleteImport(skipped: Int): Boolean =
        getOrNull()?.let { it != 0 || skipped <= 0 } == true

    private fun warnSkipped(area: SyncArea, skipped: Int, out: MutableList<SyncWarning>) {
        // A zero or negative count adds no warning.
        if (skipped > 0) out += SyncWarning(SyncWarningCode.SKIPPED_ENTRIES, area, skipped)
    }

    // --- Plex -----------------------------------------------------------------------------

    internal suspend fun syncPlex(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CONNECTING)
        // A source without a Plex server session fails with PLEX_TOKEN_MISSING.
        val server = sessions.plex(source) ?: throw SyncException(SyncFailureKind.PLEX_TOKEN_MISSING)
        // A failure to list sections is fatal. A failure on any later page request is fatal too,
        // because it also uses orThrow.
        val sections = plex.getLibrarySections(server).orThrow()
        // Categories are built from every section, including those skipped below for lacking a key
        // or a known kind.
        val categories = sections.mapIndexedNotNull { index, section -> PlexMapper.toCategory(section, source.id, index) }
            .also { upsertCategories(it, token) }
        val batch = vodWriter()
        var movies = 0; var series = 0
        for (section in sections) {
            val sectionKey = section.key ?: continue
            val kind = PlexMapper.kindOf(section.type) ?: continue
            // The processed count passed here is the running total over all sections, not a
            // per-section count.
            running(source, if (kind == ContentKind.MOVIE) SyncPhase.MOVIES else SyncPhase.SERIES,
                batch.written)
            var offset = 0
            // Page through the section until an empty page or the reported total is reached.
            while (true) {
                // Each request asks for PAGE_SIZE items starting at offset.
                val page = plex.getSectionItems(server, sectionKey, offset, PAGE_SIZE).orThrow()
                page.items.forEach { meta ->
                    PlexMapper.toVodItem(meta, source.id, server, sectionKey)?.let {
                        // Any mapped item that is not a movie is counted as a series.
                        if (it.kind == ContentKind.MOVIE) movies++ else series++
                        batch.add(it.asEntity(token))
                    }
                }
                offset += page.items.size
                // For a total of 450, offsets go 200, 400, then 450, and the loop stops. When
                // totalSize is null, the fallback makes offset >= offset true, so only one page is
                // read.
                if (page.items.isEmpty() || offset >= (page.totalSize ?: offset)) break
            }
        }
        batch.flush()
        val warnings = mutableListOf<SyncWarning>()
        // LIVE is never passed here, so a Plex sync never deletes channels.
        val staleKinds = keepIfEmpty(source.id, listOf(ContentKind.MOVIE, ContentKind.SERIES), {
            when (it) {
                ContentKind.MOVIE -> movies
                ContentKind.SERIES -> series
                else -> 0
            }
        }, warnings)
        removeStale(source.id, token, staleKinds)
        return SyncReport(movies = movies, series = series, categories = categories.size, warnings = warnings)
    }


    // Media-browser sync: connect, list views, import movies, series and live channels, then EPG.
    suspend fun syncMediaBrowser(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CONNECTING)
        // The session result goes through orThrow, so a failure to get a session ends the sync.
        var session = sessions.mediaBrowser(source).orThrow()
        val views = mediaBrowser.getViews(session).let { result ->
            // An expired session is refreshed once before listing the views again.
            if (result is AppResult.Error && result.error is AppError.Unauthorized) {
                // The second argument is true only on this retry. A failure on the second attempt
                // is fatal.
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
            // The MOVIES phase is used for every view, including views that hold series.
            running(source, SyncPhase.MOVIES, writer.written)
            var start = 0
            while (true) {
                val page = mediaBrowser.getItems(
                    session, viewId,
                    setOf(MediaBrowserItemType.MOVIE, MediaBrowserItemType.SERIES),
                    start, PAGE_SIZE,
                ).orThrow()
                page.items.forEach { item ->
                    val vod = MediaBrowserMapper.toVodItem(item, source.id, session, viewId)
                        ?: return@forEach
                    if (vod.kind == ContentKind.MOVIE) movies++ else series++
                    writer.add(vod.asEntity(token))
                }
                start += page.items.size
                // An empty page also ends the loop, so a server that keeps reporting hasMore with
                // no items cannot loop forever.
                if (!page.hasMore || page.items.isEmpty()) break
            }
        }
        writer.flush()

        running(source, SyncPhase.CHANNELS)
        // Becomes false if any channel page fails. LIVE is then left out of the stale cleanup, and
        // earlier channels are kept.
        var liveTvAvailable = true
        val channelWriter = BatchWriter<ChannelImport>(database) { database.channelDao().upsertImports(it) }
        var start = 0
        var index = 0
        while (true) {
            // Errors are not thrown here: getOrNull turns any failure into the end of live-TV
            // import.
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
        val mbKinds = if (liveTvAvailable) ContentKind.entries else listOf(ContentKind.MOVIE, ContentKind.SERIES)
        val kept = keepIfEmpty(
            source.id, mbKinds,
            importedCount = { kind ->
                when (kind) {
                    // The when has no else branch and still yields an Int, so these three cases
                    // cover every ContentKind.
                    ContentKind.LIVE -> channelWriter.written
                    ContentKind.MOVIE -> movies
                    ContentKind.SERIES -> series
                }
            },
            warnings = warnings,
        )
        removeStale(source.id, token, kept)
        val epgUrl = source.epgUrl
        // EPG is imported only from a configured, non-blank URL. Unlike the other paths, there is
        // no fallback source.
        val programmes = if (!epgUrl.isNullOrBlank()) {
            importEpg(source, epgUrl, token, warnings, XmltvParseStats())
        } else 0
        // The arguments are positional: channels, movies, series, programmes, categories and
        // warnings.
        return SyncReport(channelWriter.written, movies, series, programmes, categories.size, warnings)
    }


    /** Streaming producer for Stremio catalogs. Each catalog is stored as a category and paged as a browse list. */
    internal suspend fun syncStremio(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CONNECTING)
        // The manifest is read from the source URL, and a failure here aborts the sync.
        val manifest = stremio.getManifest(source.url).orThrow()
        val base = sessions.stremioBase(source)
        // Only catalogs whose type maps to a content kind and that have an id are imported or
        // turned into categories.
        val catalogs = manifest.catalogs
            .filter { StremioMapper.kindOf(it.type) != null && it.id != null }
        val categories = catalogs.mapIndexedNotNull { idx, c -> StremioMapper.toCategory(c, source.id, idx) }
        upsertCategories(categories, token)
        val writer = vodWriter()
        var movies = 0; var series = 0
        val warnings = mutableListOf<SyncWarning>()
        val failedKinds = mutableSetOf<ContentKind>()
        for (catalog in catalogs) {
            // Such catalogs still appear as categories from the step above, but no items are
            // fetched for them.
            if (catalog.extra.any { e -> e.isRequired == true }) continue // skip catalogs needing required args
            // The MOVIES phase is reported for every catalog, whatever its type.
            running(source, SyncPhase.MOVIES, writer.written)
            var skip = 0
            var pages = 0
            // At most 10 pages are fetched per catalog.
            while (pages < MAX_STREMIO_PAGES) {
                // skip is the number of items already received from this catalog. With pages of
                // 100, requests use 0, 100, up to 900, and then the page cap stops the loop.
                when (val result = stremio.getCatalog(base, catalog.type!!, catalog.id!!, skip)) {
                    is AppResult.Error -> {
                        // Items from earlier pages of the failing catalog stay queued in the
                        // writer. The catalog's kind is left out of the stale cleanup below.
                        StremioMapper.kindOf(catalog.type)?.let { failedKinds.add(it) }
                        break
                    }

                    else -> {
                        val metas = result.getOrNull()
                        // A null or empty page ends this catalog.
                        if (metas.isNullOrEmpty()) {
                            break
                        }
                        for (meta in metas) {
                            val item = StremioMapper.toVodItem(meta, source.id, base, catalog) ?: continue
                            // Any mapped item that is not a movie is counted as a series.
                            if (item.kind == ContentKind.MOVIE) movies++ else series++
                            writer.add(item.asEntity(token))
                        }
                        skip += metas.size
                        pages++
                    }
                }
            }
        }
        writer.flush()
        // Counts cover all catalogs, so the warning appears only when no item at all was imported.
        if (movies + series == 0) warnings += SyncWarning(SyncWarningCode.ADDON_NO_CATALOGS)
        if (failedKinds.isNotEmpty()) warnings += SyncWarning(SyncWarningCode.ADDON_CATALOGS_PARTIAL)
        // Kinds with a failed catalog are removed first. If a series catalog fails, only MOVIE can
        // be cleaned.
        val keptKinds = keepIfEmpty(
            source.id,
            listOf(ContentKind.MOVIE, ContentKind.SERIES) - failedKinds,
            importedCount = { kind ->
                when (kind) {
                    ContentKind.MOVIE -> movies
                    ContentKind.SERIES -> series
                    else -> 0
                }
            },
            warnings = warnings,
        )
        removeStale(source.id, token, keptKinds)
        return SyncReport(
            movies = movies,
            series = series,
            categories = categories.size,
            warnings = warnings,
        )
    }


    /**
     * EPG import for the channels already known for the source; programmes left over
     * from earlier syncs are deleted afterwards. A failure here degrades to a warning —
     * the channels stay usable.
     */
    private suspend fun importEpg(
        source: SourceConfig,
        url: String,
        token: Long,
        warnings: MutableList<SyncWarning>,
        stats: XmltvParseStats,
    ): Int {
        running(source, SyncPhase.EPG)
        // Programmes are only imported for these ids. A source with no such channels returns 0 and
        // leaves its old programmes untouched.
        val epgChannelIds = database.channelDao().epgIdsForSource(source.id).toSet()

        if (epgChannelIds.isEmpty()) {
            return 0
        }

        // The two offsets add: a source offset of 60 with a global offset of -30 gives 30 minutes.
        val epgOffsetMinutes = source.epgOffsetMinutes +
            preferences.playerSettings.first().epgGlobalOffsetMinutes

        // Everything from here, including a FILE_UNREADABLE SyncException for a local file,
        // becomes an EPG_FAILED warning and a result of 0.
        return try {
            val userAgent = syncUserAgent(source)

            val isRemote =
                url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)

            val programmes = if (isRemote) {
                http.execute(url, UserAgents.parse(userAgent)).use { response ->
                    response.body.byteStream().use { input ->
                        epgImporter.import(
                            source.id, input, epgChannelIds, token, epgOffsetMinutes,
                            stats = stats,
                        ) { running(source, SyncPhase.EPG, it) }
                    }
                }
            } else {
                (openLocal(url) ?: throw SyncException(SyncFailureKind.FILE_UNREADABLE)).use { input ->
                    epgImporter.import(
                        source.id,
                        input,
                        epgChannelIds,
                        token,
                        epgOffsetMinutes,
                        stats = stats,
                    ) { running(source, SyncPhase.EPG, it) }
                }
            }

            // Runs only after a successful import, so a failed EPG download keeps the programmes
            // from the previous sync.
            database.epgDao().deleteStale(source.id, token)
            programmes
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            val (kind, detail) = SyncFailureKind.of(throwable)
            warnings += SyncWarning(SyncWarningCode.EPG_FAILED, failure = kind, detail = detail)
            0
        }
    }

    public suspend fun cleanupEpg() {
        // The preference is clamped to the range 1 to 14: a stored 0 becomes 1 and a stored 30
        // becomes 14.
        val keepDays = preferences.preferences.first().epgDaysToKeep.coerceIn(1, 14)
        // DAY_MS is a Long, so the product stays in Long: 14 days gives 1,209,600,000 ms and 7 days
        // gives 604,800,000 ms.
        val cutoff = clock.nowMs() - keepDays * DAY_MS
        // Applies to every source at once, not only to the sources just synced.
        database.epgDao().deleteEndedBefore(cutoff)
    }

    private suspend fun upsertCategories(categories: List<Category>, syncToken: Long) {
        // Batches of at most 1000: 2500 categories make three calls of 1000, 1000 and 500. An
        // empty list makes no call.
        for (chunk in categories.chunked(1000)) {
            database.categoryDao().upsertImports(chunk.map { it.asImport(syncToken) })
        }
    }

    // A kind with nothing imported is kept only if no rows are stored for it yet;
    // otherwise its stored rows stay and a warning is recorded.
    private suspend fun keepIfEmpty(
        sourceId: Long,
        rawKinds: Collection<ContentKind>,
        importedCount: (ContentKind) -> Int,
        warnings: MutableList<SyncWarning>,
    ): List<ContentKind> = rawKinds.mapNotNull { kind ->
        if (importedCount(kind) > 0) return@mapNotNull kind
        // LIVE is checked against all channels stored for the source, and the other kinds against
        // stored VOD rows of that kind.
        val existingCount = if (kind == ContentKind.LIVE) {
            database.channelDao().countBySource(sourceId)
        } else {
            database.vodDao().countBySourceAndKind(sourceId, kind)
        }
        // If nothing was imported for MOVIE and 120 movies are stored, MOVIE is dropped from the
        // result and a warning is added. With 0 stored, it stays in the list.
        val keep = existingCount == 0
        if (!keep) {
            warnings += SyncWarning(SyncWarningCode.EMPTY_RESPONSE_KEPT)
        }
        kind.takeIf { keep }
    }

    private suspend fun removeStale(
        sourceId: Long,
        syncToken: Long,
        rawKinds: Collection<ContentKind>,
    ) {
        // Channels are deleted only when LIVE is requested. Categories are handled per kind below,
        // and VOD rows for every kind except LIVE.
        if (ContentKind.LIVE in rawKinds) {
            database.channelDao().deleteStale(sourceId, syncToken)
        }
        rawKinds.forEach { kind ->
            database.categoryDao().deleteStale(sourceId, kind, syncToken)
            if (kind != ContentKind.LIVE) {
                database.vodDao().deleteStale(sourceId, kind, syncToken)
            }
        }
    }

    /**
     * Each call returns a new writer, so each content area has its own written count.
     */
    private fun vodWriter(): BatchWriter<VodItemEntity> = BatchWriter(
        database = database,
        write = { items -> database.vodDao().upsertAll(items) },
    )

    private fun openLocal(url: String): InputStream? = localContent.open(url)

    /**
     * Converts an AppResult error into a SyncException carrying the mapped kind and detail. The
     * sync method catches it and reports it as Failed.
     */
    private fun <T> AppResult<T>.orThrow(): T = when (this) {
        is AppResult.Success -> data
        is AppResult.Error -> {
            val (kind, detail) = SyncFailureKind.of(error)
            throw SyncException(kind, detail)
        }
    }

    /**
     * Does nothing for a successful result. An error becomes one AREA_FAILED warning tagged with
     * the area.
     */
    private fun AppResult<*>.onFailureWarn(area: SyncArea, warnings: MutableList<SyncWarning>) {
        if (this is AppResult.Error) {
            val (kind, detail) = SyncFailureKind.of(error)
            warnings += SyncWarning(
                code = SyncWarningCode.AREA_FAILED,
                area = area,
                failure = kind,
                detail = detail,
            )
        }
    }

    /**
     * The exception message is the failure kind's name. The detail is kept in its own field.
     */
    class SyncException(
        val kind: SyncFailureKind,
        val detail: String? = null,
    ) : Exception(kind.name)
}
