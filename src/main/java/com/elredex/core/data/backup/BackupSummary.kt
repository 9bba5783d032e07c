/*
 * Carries per-section item counts and presence flags for a backup; trailing fields default to zero
 * or false.
 */
package com.elredex.core.data.backup

data class BackupSummary(
    val sources: Int,
    val profiles: Int,
    val categories: Int,
    val favorites: Int,
    val failedSyncs: Int = 0,
    val progress: Int = 0,
    val hasParentalPin: Boolean = false,
    val hasOpenSubtitles: Boolean = false,
    val hasTrakt: Boolean = false,
)
