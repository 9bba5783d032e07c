package com.elredex.core.parsers.m3u

/** Metadaten aus dem `#EXTM3U`-Header einer M3U-Playlist. */
data class M3uHeader(
    val epgUrls: List<String> = emptyList(),
    val catchup: String? = null,
    val catchupDays: Int? = null,
    val catchupSource: String? = null,
    val userAgent: String? = null,
    val declared: Boolean = false,
)
