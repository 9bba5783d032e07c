package com.elredex.core.data.backup

import com.elredex.core.database.dao.BackupDao
import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.model.ContentKind
import com.elredex.core.model.ProgressType
import com.elredex.core.model.WatchProgress
import java.util.concurrent.CancellationException
import javax.inject.Singleton

@Singleton
class BackupManager internal constructor(
    private val dao: BackupDao,
    private val resync: SourceResync,
) {

    // Watch progress of the backed-up source [ref] is re-keyed by remote id onto
    // the re-added source [newId] rather than inserted raw. Entries whose profile
    // or item isn't present locally are skipped, and a failing entry doesn't stop
    // the others. When [loadEpisodes] is set, a series' episodes are loaded at most
    // once to resolve episode progress that isn't found yet.
    private suspend fun applyProgress(
        payload: BackupPayload,
        ref: Long,
        newId: Long,
        loadEpisodes: Boolean,
    ) {
        val loadedSeries = HashSet<String>()
        for (p in payload.watchProgress) {
            if (p.sourceRef != ref) continue
            try {
                val type = p.progressType ?: continue
                if (type == ProgressType.CATCHUP) continue
                if (dao.profileCount(p.profileId) == 0) continue
                val itemId = when (type) {
                    ProgressType.MOVIE -> dao.vodId(newId, ContentKind.MOVIE, p.remoteId)
                    ProgressType.EPISODE -> {
                        val series = p.seriesRemoteId ?: continue
                        val episodeId =
                            dao.episodeId(newId, p.remoteId, series)
                                ?: if (loadEpisodes && loadedSeries.add(series)) {
                                    dao.vodId(newId, ContentKind.SERIES, series)
                                        ?.let { resync.loadEpisodes(it) }
                                    dao.episodeId(newId, p.remoteId, series)
                                } else {
                                    null
                                }
                        episodeId
                    }
                    ProgressType.LIVE -> dao.channelId(newId, p.remoteId)
                    // Never reached, since catch-up entries were skipped above; the branch keeps
                    // the when exhaustive.
                    ProgressType.CATCHUP -> null
                }
                if (itemId == null) continue
                val old = "c0re://source/$ref/"
                val streamUrl = if (p.streamUrl.startsWith(old)) {
                    "c0re://source/$newId/" + p.streamUrl.removePrefix(old)
                } else {
                    p.streamUrl
                }
                // The key is built from the local item id, not the backed-up one.
                dao.insertProgress(
                    WatchProgressEntity(
                        key = WatchProgress.keyFor(type, itemId),
                        progressType = type,
                        itemId = itemId,
                        title = p.title,
                        posterUrl = p.posterUrl,
                        streamUrl = streamUrl,
                        positionMs = p.positionMs,
                        durationMs = p.durationMs,
                        updatedAt = p.updatedAt,
                        completed = p.completed,
                        profileId = p.profileId,
                    ),
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation stops the restore instead of being swallowed
                // as a skipped entry.
                throw e
            } catch (e: Exception) {
                // Skip this entry and continue with the next one.
            }
        }
    }
}
