/*
 * Gives each sync-related string and plural its own integer id, grouped under string and plurals,
 * and builds a reverse table from id back to key text. Code that holds only an Int can use that
 * table to see which entry the Int means. The id objects and the names map must stay in step. Each
 * id needs a matching pair in names, or a lookup for it finds nothing.
 */
package com.elredex.core.data

/**
 * Resource ids of the `:core:data` strings and plurals. `names` maps each id
 * back to its "string/..." or "plurals/..." key.
 */
object R {
    /**
     * The map is built once, when R is first used. It has 31 pairs, one for each of the 29 string
     * ids and the 2 plural ids. mapOf keeps only the last pair when a key repeats, so all ids must
     * be distinct or an earlier key text is silently replaced. Map.get returns null for an id that
     * has no pair here.
     */
    val names: Map<Int, String> = mapOf(
        string.sync_channel_name to "string/sync_channel_name",
        string.sync_channel_description to "string/sync_channel_description",
        string.sync_notification_title to "string/sync_notification_title",
        string.sync_failure_credentials_missing to "string/sync_failure_credentials_missing",
        string.sync_failure_plex_token_missing to "string/sync_failure_plex_token_missing",
        string.sync_failure_not_a_playlist to "string/sync_failure_not_a_playlist",
        string.sync_failure_empty_playlist_kept to "string/sync_failure_empty_playlist_kept",
        string.sync_failure_insecure_redirect to "string/sync_failure_insecure_redirect",
        string.sync_failure_too_many_redirects to "string/sync_failure_too_many_redirects",
        string.sync_failure_unauthorized to "string/sync_failure_unauthorized",
        string.sync_failure_not_found to "string/sync_failure_not_found",
        string.sync_failure_http to "string/sync_failure_http",
        string.sync_failure_timeout to "string/sync_failure_timeout",
        string.sync_failure_unreachable to "string/sync_failure_unreachable",
        string.sync_failure_network to "string/sync_failure_network",
        string.sync_failure_parse to "string/sync_failure_parse",
        string.sync_failure_other to "string/sync_failure_other",
        string.sync_warning_no_header to "string/sync_warning_no_header",
        string.sync_warning_area_failed to "string/sync_warning_area_failed",
        string.sync_warning_empty_kept to "string/sync_warning_empty_kept",
        string.sync_warning_addon_no_catalogs to "string/sync_warning_addon_no_catalogs",
        string.sync_warning_addon_partial to "string/sync_warning_addon_partial",
        string.sync_warning_epg_failed to "string/sync_warning_epg_failed",
        string.sync_area_live to "string/sync_area_live",
        string.sync_area_movies to "string/sync_area_movies",
        string.sync_area_series to "string/sync_area_series",
        string.sync_failure_invalid_address to "string/sync_failure_invalid_address",
        string.sync_failure_file_unreadable to "string/sync_failure_file_unreadable",
        string.sync_failure_empty_response to "string/sync_failure_empty_response",
        plurals.sync_warning_unsanitized to "plurals/sync_warning_unsanitized",
        plurals.sync_warning_skipped to "plurals/sync_warning_skipped",
    )

    /**
     * Being const, this path is copied into callers at compile time. Its last segment equals this
     * file's package name, com.elredex.core.data.
     */
    const val RESOURCE_DIR: String = "c0re-strings/com.elredex.core.data"

    /**
     * String ids run from 2130706433 to 2130706461 with no gaps, each one above the previous. A
     * new id must use a value no other entry takes, and its pair must also go into names.
     */
    object string {
        const val sync_channel_name: Int = 2130706433
        const val sync_channel_description: Int = 2130706434
        const val sync_notification_title: Int = 2130706435
        const val sync_failure_credentials_missing: Int = 2130706436
        const val sync_failure_plex_token_missing: Int = 2130706437
        const val sync_failure_not_a_playlist: Int = 2130706438
        const val sync_failure_empty_playlist_kept: Int = 2130706439
        const val sync_failure_insecure_redirect: Int = 2130706440
        const val sync_failure_too_many_redirects: Int = 2130706441
        const val sync_failure_unauthorized: Int = 2130706442
        const val sync_failure_not_found: Int = 2130706443
        const val sync_failure_http: Int = 2130706444
        const val sync_failure_timeout: Int = 2130706445
        const val sync_failure_unreachable: Int = 2130706446
        const val sync_failure_network: Int = 2130706447
        const val sync_failure_parse: Int = 2130706448
        const val sync_failure_other: Int = 2130706449
        const val sync_warning_no_header: Int = 2130706450
        const val sync_warning_area_failed: Int = 2130706451
        const val sync_warning_empty_kept: Int = 2130706452
        const val sync_warning_addon_no_catalogs: Int = 2130706453
        const val sync_warning_addon_partial: Int = 2130706454
        const val sync_warning_epg_failed: Int = 2130706455
        /**
         * The three area labels sit between the warnings and the last three failures. The
         * numbering does not follow message kind, so code must not infer a category from where an
         * id falls in the range.
         */
        const val sync_area_live: Int = 2130706456
        const val sync_area_movies: Int = 2130706457
        const val sync_area_series: Int = 2130706458
        const val sync_failure_invalid_address: Int = 2130706459
        const val sync_failure_file_unreadable: Int = 2130706460
        const val sync_failure_empty_response: Int = 2130706461
    }

    /**
     * Plural ids carry on from the last string id, at 2130706462 and 2130706463, so no string id
     * and plural id ever match. The lowercase object names echo the "string/" and "plurals/"
     * prefixes in names.
     */
    object plurals {
        const val sync_warning_unsanitized: Int = 2130706462
        const val sync_warning_skipped: Int = 2130706463
    }
}
