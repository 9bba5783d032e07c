package com.elredex.core.data.sync

/**
 * Machine-readable identity of a non-fatal [SyncWarning]. Together with the structured arguments on
 * [SyncWarning] (area/count/failure/detail) it carries everything the UI needs to produce a
 * localized message; the text itself is owned by the Android string resources picked from this code.
 */
enum class SyncWarningCode {
    /**
     * A new code needs a messageRes branch; without other branches it gets no format arguments and
     * no plural.
     */
    PLAYLIST_NO_HEADER,
    UNSANITIZED_ENTRIES,
    SKIPPED_ENTRIES,
    AREA_FAILED,
    EMPTY_RESPONSE_KEPT,
    ADDON_NO_CATALOGS,
    ADDON_CATALOGS_PARTIAL,
    EPG_FAILED,
}
