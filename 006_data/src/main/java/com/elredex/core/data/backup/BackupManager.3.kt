package com.elredex.core.data.backup

import com.elredex.core.database.dao.BackupDao
import com.elredex.core.model.ProgressType
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class BackupManager @Inject constructor(
    private val dao: BackupDao,
) {

    /**
     * Step run after the Room data has been written during a restore.
     */
    internal var afterRoomStep: suspend () -> Unit = {}

    /**
     * Whether a restore should be made to fail so that its rollback is exercised.
     */
    internal var rollbackOnFailure: Boolean = false

    /**
     * An entry whose ref lookup returns null is skipped, so the export can hold fewer entries than
     * allProgress().
     */
    private suspend fun exportProgress(): List<BackupWatchProgress> =
        dao.allProgress().mapNotNull { p ->
            val ref = when (p.type) {
                ProgressType.MOVIE -> dao.vodRef(p.itemId)
                ProgressType.EPISODE -> dao.episodeRef(p.itemId)
                ProgressType.LIVE -> dao.channelRef(p.itemId)
                // CATCHUP progress is never exported, because it yields no ref and the entry is
                // dropped.
                ProgressType.CATCHUP -> null
            } ?: return@mapNotNull null
            // The entry stores the source and remote ids taken from the ref, not the local itemId.
            BackupWatchProgress(
                sourceRemoteId = ref.sourceId,
                type = p.type.name,
                itemRemoteId = ref.remoteId,
                seriesRemoteId = ref.seriesRemoteId,
                title = p.title,
                posterUrl = p.posterUrl,
                streamUrl = p.streamUrl,
                positionMs = p.positionMs,
                durationMs = p.durationMs,
                updatedAt = p.updatedAt,
                completed = p.completed,
                profileId = p.profileId,
            )
        }

    /**
     * Decodes [file] with [password] into a [BackupPayload] on the Default dispatcher.
     */
    suspend fun decode(file: ByteArray, password: CharArray): BackupPayload =
        withContext(Dispatchers.Default) { decodeBackup(file, password) }

    /**
     * This only counts entries. The favorites count comes from effectiveFavorites(), and the three
     * has-flags are true when the field is non-null.
     */
    fun summarize(payload: BackupPayload) = BackupSummary(
        sources = payload.sources.size,
        profiles = payload.profiles.size,
        categories = payload.categories.size,
        favorites = payload.effectiveFavorites().size,
        watchProgress = payload.watchProgress.size,
        hasParentalPin = payload.parentalPin != null,
        hasOpenSubtitles = payload.openSubtitles != null,
        hasTrakt = payload.trakt != null,
    )
}
