package com.elredex.core.data.sync

import com.elredex.core.data.R

/**
 * A non-fatal, structured notice about something surprising in a sync. It is resolved to localized
 * text through [messageRes], [formatArgs], [pluralQuantity] and [areaRes].
 */
data class SyncWarning(
    val code: SyncWarningCode,
    val area: SyncArea? = null,
    val count: Int = 0,
    val failure: SyncFailureKind? = null,
    val detail: String? = null,
) {
    /** String resource id of the message for [code]. */
    fun messageRes(): Int = when (code) {
        // This when is exhaustive over the enum, so a new code will not compile until it gets a
        // message here.
        SyncWarningCode.PLAYLIST_NO_HEADER -> R.string.sync_warning_no_header
        SyncWarningCode.UNSANITIZED_ENTRIES -> R.plurals.sync_warning_unsanitized
        SyncWarningCode.SKIPPED_ENTRIES -> R.plurals.sync_warning_skipped
        SyncWarningCode.AREA_FAILED -> R.string.sync_warning_area_failed
        SyncWarningCode.EMPTY_RESPONSE_KEPT -> R.string.sync_warning_empty_kept
        SyncWarningCode.ADDON_NO_CATALOGS -> R.string.sync_warning_addon_no_catalogs
        SyncWarningCode.ADDON_CATALOGS_PARTIAL -> R.string.sync_warning_addon_partial
        SyncWarningCode.EPG_FAILED -> R.string.sync_warning_epg_failed
    }

    /** Format arguments for the message; missing labels become empty strings. */
    fun formatArgs(areaLabel: String?, failureLabel: String?): Array<Any> = when (code) {
        // The argument order must match the message: SKIPPED_ENTRIES puts the area label before
        // the count.
        SyncWarningCode.UNSANITIZED_ENTRIES -> arrayOf<Any>(count)
        SyncWarningCode.SKIPPED_ENTRIES -> arrayOf<Any>(areaLabel ?: "", count)
        SyncWarningCode.AREA_FAILED -> arrayOf<Any>(areaLabel ?: "", failureLabel ?: "")
        SyncWarningCode.EPG_FAILED -> arrayOf<Any>(failureLabel ?: "")
        else -> arrayOf()
    }

    /** Quantity for plural messages, or null when the message is not a plural. */
    fun pluralQuantity(): Int? = when (code) {
        // Only the two codes that pass count to formatArgs are plurals; keep both lists in step.
        SyncWarningCode.UNSANITIZED_ENTRIES,
        SyncWarningCode.SKIPPED_ENTRIES -> count
        else -> null
    }

    /** String resource id of the [area] label, or null without an area. */
    fun areaRes(): Int? = when (area) {
        null -> null
        SyncArea.LIVE -> R.string.sync_area_live
        SyncArea.MOVIES -> R.string.sync_area_movies
        SyncArea.SERIES -> R.string.sync_area_series
    }
}
