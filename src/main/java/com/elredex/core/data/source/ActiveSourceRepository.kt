package com.elredex.core.data.source

import com.elredex.core.common.AppResult
import com.elredex.core.data.sync.SourceSessions
import com.elredex.core.database.dao.SourceDao
import com.elredex.core.database.entity.asModel
import com.elredex.core.database.repository.ActiveSourceIdSource
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.network.xtream.XtreamAccount
import com.elredex.core.network.xtream.XtreamClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * The active-provider orchestrator. Holds which source the whole app is viewing as a
 * data-layer singleton, exposes the account cards ([sources]) and manual switching, and
 * refreshes per-source server info (expiry / connections).
 *
 * It also implements [ActiveSourceIdSource], so repository impls that depend only on the opaque-id
 * interface read this same active source.
 */
@Singleton
class ActiveSourceRepository internal constructor(
    private val prefs: UserPreferencesRepository,
    private val sourceDao: SourceDao,
    private val accountFetcher: suspend (SourceConfig) -> XtreamAccount?,
) : ActiveSourceIdSource {
    @Inject
    constructor(
        prefs: UserPreferencesRepository,
        sourceDao: SourceDao,
        sessions: SourceSessions,
        xtream: XtreamClient,
        secureStorage: SecureStorage,
    ) : this(
        prefs = prefs,
        sourceDao = sourceDao,
        accountFetcher = { source ->
            if (source.type != SourceType.XTREAM) {
                // Only Xtream sources carry account info.
                null
            } else {
                // Null when the source has no Xtream credentials or authentication does not
                // succeed.
                // The row holds the display address; the session logs in at the real one.
                sessions.xtream(secureStorage.fullSource(source))?.let { credentials ->
                    (xtream.authenticate(credentials) as? AppResult.Success)?.data
                }
            }
        },
    )

    /**
     * The validated active source. Derived from the DB check on top of the pref so a stale
     * active-source pointer self-heals to "all" instead of dangling.
     */
    override val activeSourceId: Flow<Long?> =
        combine(
            prefs.activeSourceId,
            ActiveSourceIdsFlow(sourceDao.observeSummaries()),
        ) { pref, ids -> pref to ids }
            .map { (pref, ids) ->
                if (pref != null && pref !in ids) {
                    // A stale pref is cleared here. The pref flow then re-emits null, which passes
                    // the check, and distinctUntilChanged drops the repeated null.
                    prefs.setActiveSourceId(null)
                    null
                } else {
                    pref
                }
            }.distinctUntilChanged()
            .onEach { cached = it }

    // Synchronous mirror of activeSourceId, updated as it is collected and by setActiveSource.
    @Volatile
    private var cached: Long? = null

    /** Per-source fetched account info. Not persisted. */
    private val serverInfo = MutableStateFlow<Map<Long, XtreamAccount>>(emptyMap())

    /** Account cards: every source with its latest sync stats joined to its fetched account info. */
    val sources: Flow<List<SourceSummary>> =
        combine(sourceDao.observeSummaries(), serverInfo) { rows, info ->
            rows.map { r ->
                val acc = info[r.id]
                // expDate is in seconds and becomes millis (1700000000 gives 1700000000000). Zero
                // or negative means no expiry is shown.
                SourceSummary(
                    id = r.id,
                    name = r.name,
                    type = r.type,
                    lastSyncMs = r.lastSyncedAt,
                    channelCount = r.channelCount,
                    movieCount = r.movieCount,
                    seriesCount = r.seriesCount,
                    serverStatus = acc?.userInfo?.status,
                    activeConnections = acc?.userInfo?.activeConnections,
                    maxConnections = acc?.userInfo?.maxConnections,
                    expiresAtMs = acc?.userInfo?.expDate?.takeIf { it > 0 }?.let { it * 1000L },
                )
            }
        }

    /** Last known active source id, for synchronous reads. */
    override val currentSourceId: Long? get() = cached

    suspend fun setActiveSource(id: Long?) {
        // Zero or negative ids are treated as "all" (null), so setActiveSource(0) clears the
        // selection.
        val clean = if (id != null && id > 0L) id else null
        // Set before the pref write so currentSourceId returns the new id at once, even when
        // nothing is collecting activeSourceId.
        cached = clean
        prefs.setActiveSourceId(clean)
    }

    /** Re-authenticates one source and stores its account info for the account cards. */
    suspend fun refreshServerInfo(id: Long) {
        // An unknown id is a no-op.
        val source = sourceDao.getById(id)?.asModel() ?: return
        // A missing or failed fetch keeps the previously stored info for this source rather than
        // removing it.
        val account = accountFetcher(source) ?: return
        // Merges atomically, keeping the other sources' entries.
        serverInfo.update { it + (id to account) }
    }
}
