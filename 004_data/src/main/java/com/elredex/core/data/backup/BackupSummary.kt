package com.elredex.core.data.backup

/**
 * Item counts per kind; failedSyncs stays zero unless passed explicitly.
 */
data class BackupSummary(
    val sources: Int,
    val profiles: Int,
    val categories: Int,
    val favorites: Int,
    val failedSyncs: Int = 0,
)
