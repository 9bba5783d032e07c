package com.elredex.core.data.sync

/** What a sync produced (also the source of its user-facing warnings). */
data class SyncReport(
    val channels: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
    val programs: Int = 0,
    val categories: Int = 0,
    val warnings: List<SyncWarning> = emptyList(),
    /** Entries that could not be used. */
    val skipped: Int = 0,
    /** Items that failed. */
    val failed: Int = 0,
    /** Ids seen more than once. */
    val duplicates: Int = 0,
)
