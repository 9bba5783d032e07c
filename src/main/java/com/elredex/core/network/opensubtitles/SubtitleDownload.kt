package com.elredex.core.network.opensubtitles

/**
 * The resolved download link for one subtitle file, with the file name and remaining
 * download count when known.
 */
data class SubtitleDownload(
    val link: String,
    val fileName: String?,
    /** Downloads left; `null` if unknown. */
    val remaining: Int?,
    val resetTimeUtc: String?,
)
