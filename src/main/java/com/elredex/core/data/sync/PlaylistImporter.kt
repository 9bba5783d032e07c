/*
 * Streams an M3U body through the parser, which delivers its entries in batches through a
 * callback. Each entry becomes a channel, movie or series row, and its category is noted on the
 * way. Channel and VOD rows go through BatchWriters, while categories stay in memory and are
 * written only after the emptiness check. The state shared across batches lives in locals of
 * import: the seen URLs, the first credentials found and the counters.
 */
package com.elredex.core.data.sync

import com.elredex.core.common.url.SourceUrls
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.entity.CategoryImport
import com.elredex.core.database.entity.ChannelImport
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.entity.asImport
import com.elredex.core.database.util.BatchWriter
import com.elredex.core.model.ContentKind
import com.elredex.core.parsers.m3u.M3uMapper
import com.elredex.core.parsers.m3u.M3uParseStats
import com.elredex.core.parsers.m3u.M3uParser
import java.io.InputStream
import javax.inject.Inject

/**
 * Writes an M3U playlist as category, channel and VOD rows stamped with the sync token. Credentials
 * embedded in stream URLs are lifted into `c0re://` placeholders; the first set found is returned
 * for the caller to store, and entries carrying another set stay as they are (counted unsanitized).
 */
class PlaylistImporter @Inject constructor(
    private val database: C0reDatabase,
    private val parser: M3uParser,
) {
    /**
     * @throws PlaylistRejectedException NOT_A_PLAYLIST for an HTML or JSON body, EMPTY_PLAYLIST_KEPT
     * when no entry could be used, so that the stored library is not wiped.
     */
    suspend fun import(
        sourceId: Long,
        input: InputStream,
        token: Long,
        addedAt: Long,
        onProgress: (Int) -> Unit,
    ): PlaylistImportResult {
        // peek returns a stream that still begins with the inspected head, so the parser sees the
        // whole body. An HTML or JSON start is refused before anything is written.
        val (stream, head) = PlaylistPlausibility.peek(input)
        if (PlaylistPlausibility.looksLikeNonPlaylist(head)) throw PlaylistRejectedException(SyncFailureKind.NOT_A_PLAYLIST)
        val stats = M3uParseStats()
        val channels = BatchWriter<ChannelImport>(database) { database.channelDao().upsertImports(it) }
        val vod = BatchWriter<VodItemEntity>(database) { database.vodDao().upsertAll(it) }
        val categories = LinkedHashMap<Pair<ContentKind, String?>, CategoryImport>()
        val seen = HashSet<String>()
        var credentials: SourceUrls.EmbeddedCredentials? = null
        var duplicates = 0
        var unsanitized = 0
        var live = 0
        var movies = 0
        var series = 0
        val header = parser.parse(stream, stats) { header, entries ->
            for (raw in entries) {
                // Duplicates are detected by exact URL: the first entry with a URL is kept and
                // later ones are only counted.
                if (!seen.add(raw.url)) {
                    duplicates++
                    continue
                }
                val template = SourceUrls.sanitizeM3uUrl(raw.url)
                // The first URL that can be sanitized fixes the credentials for the whole import.
                if (template != null && credentials == null) credentials = template.credentials
                // Example: if the first URL carries alice/one, later alice/one URLs become
                // placeholders, a bob/two URL keeps its real URL and counts as unsanitized, and a
                // URL without credentials (template null) is used unchanged.
                val entry = when {
                    template == null -> raw
                    template.credentials == credentials -> raw.copy(url = SourceUrls.m3u(sourceId, template.template))
                    else -> raw.also { unsanitized++ }
                }
                // There is one category per (kind, group) pair, and the group may be null. It is
                // created the first time the pair is seen, and categories.size at that moment
                // gives its position (0, 1, 2…), which keeps playlist order.
                categories.getOrPut(entry.kind to entry.group) {
                    M3uMapper.category(sourceId, entry.kind, entry.group, categories.size).asImport(token)
                }
                when (entry.kind) {
                    // live++ gives each live channel its position among the live entries, starting
                    // at 0. Movies and series get no position, only a count.
                    ContentKind.LIVE -> channels.add(M3uMapper.toChannel(sourceId, entry, live++).asImport(token))
                    ContentKind.MOVIE -> vod.add(M3uMapper.toVod(sourceId, entry, addedAt).asEntity(token)).also { movies++ }
                    ContentKind.SERIES -> vod.add(M3uMapper.toVod(sourceId, entry, addedAt).asEntity(token)).also { series++ }
                }
                // Progress is reported every 1000 distinct URLs, because seen counts those;
                // duplicates do not move it.
                if (seen.size % PROGRESS_STEP == 0) onProgress(seen.size)
            }
            header
        }
        // Both writers are flushed before the check, so written includes the last partial batch.
        channels.flush()
        vod.flush()
        // If no row came through, none of this import reached the database, and the categories
        // below are never written.
        if (channels.written + vod.written == 0) throw PlaylistRejectedException(SyncFailureKind.EMPTY_PLAYLIST_KEPT)
        // Categories are upserted in chunks of 1000.
        categories.values.chunked(1000).forEach { database.categoryDao().upsertImports(it) }
        return PlaylistImportResult(
            channels = channels.written,
            movies = movies,
            series = series,
            categories = categories.size,
            epgUrls = header.epgUrls,
            skipped = stats.skipped,
            duplicates = duplicates,
            failed = stats.failed,
            headerPresent = header.declared,
            credentials = credentials,
            unsanitized = unsanitized,
        )
    }

    private companion object {
        const val PROGRESS_STEP = 1000
    }
}
