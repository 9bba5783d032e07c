package com.elredex.core.data.backup

import com.elredex.core.datastore.UserPreferencesRepository
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Assembles payloads and applies restores. */
@Singleton
class BackupManager internal constructor(
    private val titleDao: TitleDao,
    private val preferences: UserPreferencesRepository,
    private val distiller: Distiller,
    private val engine: BulkSourceEngine,
    private val statsRecorder: RestoreStatsRecorder?,
    private val resync: SourceResync,
    private val snapshots: RestoreSnapshotStore,
    private val codec: BackupCodec,
    private val verifier: RestoreVerifier,
    private val changeBridge: LibraryChangeBridge,
) {
    // When set, a failed local apply restores the snapshot taken before the restore began.
    private var rollbackOnFailure: Boolean = false

    suspend fun restore(
        payload: BackupPayload,
        resyncSources: Boolean,
    ): BackupSummary {
        // Snapshot the current state so a failed restore can be rolled back.
        val snapshotBytes = BackupPayload.json
            .encodeToString(BackupPayload.serializer(), buildPayload())
            .encodeToByteArray()
        snapshots.save(snapshotBytes)
        // Set before applying, so the timestamp changes even when the restore then fails.
        preferences.update { it.copy(lastRestoredAtMs = System.currentTimeMillis()) }
        val profiles = normalizedProfiles(payload.profiles)
        val refToNew: Map<Long, Long>
        try {
            refToNew = applyLocal(payload, profiles, restoring = true)
        } catch (t: Throwable) {
            // With rollback off, the saved snapshot stays in place, because it is cleared only
            // after a successful apply.
            if (!rollbackOnFailure) throw t
            // Roll back even if the caller was cancelled, and only re-throw after the rollback ran.
            val wasRolledBack =
                withContext(NonCancellable) { rollback(snapshotBytes, resyncSources) }
            // Cancellation is rethrown unwrapped so callers still see a cancelled coroutine, while
            // other failures report whether the rollback succeeded.
            if (t is CancellationException) throw t
            throw RestoreFailedException(wasRolledBack, t)
        }
        // Runs non-cancellable so a successful apply never leaves the snapshot or the justRestored
        // flag behind.
        withContext(NonCancellable) {
            preferences.update { it.copy(justRestored = false) }
            snapshots.clear()
        }

        // Per-source online step. Failures here never undo the offline restore.
        var failed = 0
        for ((refId, newId) in refToNew) {
            if (resyncSources && !resync.resync(newId)) failed++
            applyFlags(payload, refId, newId)
            applyProgress(payload, refId, newId, loadEpisodes = resyncSources)
        }
        // profileCount counts the normalized profiles, not the raw payload list.
        return summarize(payload).copy(
            profileCount = profiles.size,
            failedCount = failed,
        )
    }
}
