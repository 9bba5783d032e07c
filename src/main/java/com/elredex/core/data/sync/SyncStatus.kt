/*
 * Sync state as a closed set: idle, running one source's phase, finished with its report, or
 * failed with a failure kind.
 */
package com.elredex.core.data.sync

sealed interface SyncStatus {
    data object Idle : SyncStatus
    /**
     * Every case except Idle carries sourceId, so callers can tell which source a status belongs
     * to.
     */
    data class Running(
        val sourceId: Long,
        val sourceName: String,
        val phase: SyncPhase,
        val processed: Int = 0,
    ) : SyncStatus
    data class Finished(val sourceId: Long, val report: SyncReport) : SyncStatus
    /** @param detail optional detail message. */
    data class Failed(
        val sourceId: Long,
        val kind: SyncFailureKind,
        val detail: String? = null,
    ) : SyncStatus
}
