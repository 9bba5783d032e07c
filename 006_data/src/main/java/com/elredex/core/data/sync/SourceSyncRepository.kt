package com.elredex.core.data.sync

import com.elredex.core.common.time.Clock
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.UserAgents
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.xtream.XtreamClient
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
    private val mutex = Mutex()
    private val _status = MutableStateFlow<SyncStatus>(SyncStatus.Idle)

    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    /** Syncs every enabled source. Returns true if all succeeded. */
    suspend fun syncAll(): Boolean {
        var allOk = true
        for (source in sources.enabledSources()) {
            // A failure does not stop the loop; every enabled source is still attempted.
            if (!sync(source.id)) allOk = false
        }
        // Runs after every source, even when some failed, and outside the mutex.
        cleanupEpg()
        return allOk
    }

    /** Syncs a single source. Returns true on success. */
    suspend fun sync(sourceId: Long): Boolean = mutex.withLock {
        // An unknown source or one whose full spec cannot be built returns false without touching
        // the status.
        val config = sources.get(sourceId) ?: return@withLock false
        val source = secureStorage.fullSource(config) ?: return@withLock false

        // Taken before any work starts and passed to the import, so every row from this run shares
        // one timestamp.
        val importedAt = clock.nowMs()
        try {
            val report = withContext(Dispatchers.IO) {
                when (source) {
                    is SourceSpec.StalkerPortal -> syncStalker(source, importedAt)
                    is SourceSpec.RemoteM3u -> syncPlaylist(
                        source, PlaylistLocation.Remote(source.url, syncUserAgent(source)), importedAt,
                    )
                    is SourceSpec.LocalM3u -> syncPlaylist(source, localContent.playlistLocation(source), importedAt)
                    is SourceSpec.Epg -> syncEpgOnly(source)
                    is SourceSpec.RemoteEpg -> syncRemoteEpgOnly(source)
                    is SourceSpec.LocalEpg -> syncLocalEpgOnly(source)
                    is SourceSpec.XtreamCodes -> syncXtream(source)
                    is SourceSpec.Plex -> syncPlex(source)
                    is SourceSpec.MediaBrowser ->
                        syncMediaBrowser(source, source.kind == SourceType.EMBY)
                    is SourceSpec.Stremio -> syncStremio(source)
                }
            }
            // Reached only when the import returned, so a failed sync keeps the previous sync
            // time.
            sources.markSynced(source.id, clock.nowMs())
            _status.value = SyncStatus.Finished(source.id, report)
            true
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of being caught below as a Throwable and
            // shown as a Failed status.
            throw e
        } catch (e: Throwable) {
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
    private suspend fun syncUserAgent(source: SourceConfig): String {
        val custom = source.userAgent
        // Read on each call, so a changed default applies to the next sync.
        val defaults = preferences.preferences.first().defaultUserAgents
        return UserAgents.format(UserAgents.effective(custom, defaults))
    }

    private fun running(source: SourceConfig, phase: SyncPhase, processed: Int = 0) {
        _status.value = SyncStatus.Running(source.id, source.name, phase, processed)
    }

    private companion object {
        const val PAGE_SIZE = 200
        const val MAX_STREMIO_PAGES = 10
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val DAY_MS = 86_400_000L
    }
}
