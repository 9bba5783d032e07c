/*
 * Describes one serializable watch progress record of a backup, keeping its progress type as a
 * plain string.
 */
package com.elredex.core.data.backup

import com.elredex.core.model.ProgressType
import kotlinx.serialization.Serializable

/** Watch progress entry of a backup. [profileId] defaults to 1. */
@Serializable
data class BackupWatchProgress(
    val sourceRef: Long,
    val type: String,
    val remoteId: String,
    val seriesRemoteId: String? = null,
    val title: String,
    val posterUrl: String? = null,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val completed: Boolean = false,
    val profileId: Long = 1L,
) {
    /**
     * Matches the exact, case-sensitive enum name, so an unknown type yields null rather than
     * throwing.
     */
    val progressType: ProgressType? get() = ProgressType.entries.firstOrNull { it.name == type }
}
