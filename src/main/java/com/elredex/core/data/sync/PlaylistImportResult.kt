package com.elredex.core.data.sync

import com.elredex.core.common.url.SourceUrls

/**
 * Counts from one import; skipped, duplicates, failed and unsanitized default to zero.
 */
data class PlaylistImportResult(
    val channels: Int,
    val movies: Int,
    val series: Int,
    val categories: Int,
    val epgUrls: List<String>,
    val skipped: Int = 0,
    val duplicates: Int = 0,
    val failed: Int = 0,
    /** Ob eine `#EXTM3U`-Kopfzeile vorhanden war. */
    val headerPresent: Boolean = true,
    /** Ggf. in der URL eingebettete Zugangsdaten. */
    val credentials: SourceUrls.EmbeddedCredentials? = null,
    val unsanitized: Int = 0,
)
