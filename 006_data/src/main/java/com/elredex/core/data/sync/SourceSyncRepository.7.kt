package com.elredex.core.data.sync

import com.elredex.core.database.C0reDatabase
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.UserAgents
import com.elredex.core.parsers.xmltv.XmltvParseStats
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class SourceSyncRepository @Inject constructor(
    private val database: C0reDatabase,
    private val preferences: UserPreferencesRepository,
    private val http: HttpStreams,
    private val epgImporter: EpgImporter,
) {

    /** Typed failure: never a raw third-party message. */
    class SyncException(
        val kind: SyncFailureKind,
        val detail: String? = null,
    ) : Exception(kind.name)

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
        val epgChannelIds = database.channelDao().epgIdsForSource(source.id).toSet()

        /**
         * No channel of this source has an EPG id, so nothing could match; the feed is not fetched
         * and no warning is added.
         */
        if (epgChannelIds.isEmpty()) {
            return 0
        }

        /**
         * Offsets add up, e.g. a source offset of 60 and a global offset of -30 give 30 minutes.
         */
        val epgOffsetMinutes = source.epgOffsetMinutes +
            preferences.playerSettings.first().epgGlobalOffsetMinutes

        return try {
            val userAgent = syncUserAgent(source)

            // Any other scheme is opened as a local file; a null stream ends as a FILE_UNREADABLE
            // warning.
            val isRemote =
                url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)

            val bytes = if (isRemote) {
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

            // Runs only after a complete import, so a failed or cancelled import leaves the
            // previous programmes in place.
            database.epgDao().deleteStale(source.id, token)
            bytes
        } catch (cancellation: CancellationException) {
            // Coroutine cancellation must propagate; without this rethrow the catch-all below
            // would turn a cancelled sync into an EPG warning.
            throw cancellation
        } catch (throwable: Throwable) {
            val (kind, detail) = SyncFailureKind.of(throwable)
            warnings += SyncWarning(SyncWarningCode.EPG_FAILED, failureKind = kind, detail = detail)
            0
        }
    }

}
