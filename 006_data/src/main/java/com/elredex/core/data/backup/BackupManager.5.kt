package com.elredex.core.data.backup

import com.elredex.core.datastore.UserPreferencesRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

@Singleton
class BackupManager @Inject constructor(
    private val preferences: UserPreferencesRepository,
    private val snapshots: RestoreSnapshotStore,
) {
    /**
     * Result-based restore: a failure is reported with its rollback outcome instead of
     * being rethrown. ([recoverIfInterrupted] handles a restore cut off by process death;
     * this handles an in-process failure.)
     */
    suspend fun restoreCatching(payload: BackupPayload, resyncSources: Boolean = true): RestoreOutcome =
        try {
            RestoreOutcome.Success(restore(payload, resyncSources))
        } catch (failure: RestoreFailedException) {
            // With no underlying cause, the exception itself is reported, so Failed always carries
            // a cause.
            RestoreOutcome.Failed(rolledBack = failure.rolledBack, cause = failure.cause ?: failure)
        }

    /**
     * Recovery for an interrupted restore. If the restore-in-progress flag is still set,
     * the saved snapshot, when one exists, is re-applied under [NonCancellable]; the flag
     * and the snapshot are then cleared. Returns whether the snapshot was re-applied.
     */
    suspend fun recoverIfInterrupted(resyncSources: Boolean = true): Boolean {
        val prefs = preferences.preferences.first()
        if (!prefs.restoreInProgress) return false

        val snapshotBytes = snapshots.load()
        // The && short-circuits, so rollback runs only when a snapshot exists; NonCancellable
        // keeps a cancelled caller from stopping it partway.
        val rolledBack = snapshotBytes != null && withContext(NonCancellable) {
            rollback(snapshotBytes, resyncSources)
        }
        // Cleared whether or not a snapshot was found, once the rollback status is decided.
        withContext(NonCancellable) {
            // Runs only after the rollback, so if the process dies earlier the flag stays set and
            // the next call retries.
            preferences.update { it.copy(restoreInProgress = false) }
            snapshots.clear()
        }
        return rolledBack
    }
}
