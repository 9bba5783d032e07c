package com.elredex.core.data.sync

import com.elredex.core.common.time.Clock
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.util.inWriteTransaction
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.UserAgents
import com.elredex.core.parsers.xmltv.XmltvParseStats
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SourceSyncRepository @Inject constructor(
    private val database: C0reDatabase,
    private val secureStorage: SecureStorage,
    private val http: HttpStreams,
    private val playlistImporter: PlaylistImporter,
    private val clock: Clock,
) {
    /** Playlist M3U: importa en una transacción de escritura, elimina lo obsoleto, guarda las
     *  credenciales embebidas e importa el EPG. Progreso CHANNELS. */
    internal suspend fun syncM3u(source: SourceConfig, token: Long): SyncReport {
        running(source, SyncPhase.CHANNELS)
        val userAgent = syncUserAgent(source)
        val summary = database.inWriteTransaction {
            val url = source.url
            // The scheme check ignores case; any other URL is opened as a local file.
            val result = if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
                http.execute(url, UserAgents.parse(userAgent)).use { response ->
                    response.body().byteStream().use { input ->
                        playlistImporter.import(source.id, input, token, clock.nowMs()) {
                            running(source, SyncPhase.CHANNELS, processed = it)
                        }
                    }
                }
            } else {
                // A null from `openLocal` becomes FILE_UNREADABLE, thrown inside the transaction
                // block.
                openLocal(url)?.use { input ->
                    playlistImporter.import(source.id, input, token, clock.nowMs()) {
                        running(source, SyncPhase.CHANNELS, processed = it)
                    }
                } ?: throw SyncException(SyncFailureKind.FILE_UNREADABLE)
            }
            // Runs only after the import returns without throwing, in the same transaction block,
            // so entries this import did not tag with `token` are dropped for every content kind.
            removeStale(source.id, token, ContentKind.entries)
            result
        }
        // Only username and password are replaced. Other stored credential fields are kept, and a
        // default object is used when none exist.
        summary.credentials?.let { imported ->
            val existing = secureStorage.credentials(source.id) ?: SourceCredentials()
            secureStorage.setCredentials(source.id, existing.copy(username = imported.username, password = imported.password))
        }
        // La URL de EPG configurada prevalece sobre la declarada en el playlist.
        val epgUrl = source.epgUrl?.takeIf { it.isNotBlank() } ?: summary.epgUrls.firstOrNull()
        val warnings = mutableListOf<SyncWarning>()
        if (!summary.headerPresent) warnings.add(SyncWarning(SyncWarningCode.PLAYLIST_NO_HEADER))
        if (summary.unsanitized > 0) warnings.add(SyncWarning(SyncWarningCode.UNSANITIZED_ENTRIES, count = summary.unsanitized))
        // Collects XMLTV failures so they are added to the playlist's failed count.
        val xmltv = XmltvParseStats()
        // A blank configured URL falls back to the playlist's first one. With neither, EPG is
        // skipped and programs is 0.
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

    class SyncException(val kind: SyncFailureKind, val detail: String? = null) : Exception(kind.name)
}
