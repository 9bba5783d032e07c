package com.elredex.core.network.opensubtitles

/** A subtitle search result with its downloadable file id. */
data class SubtitleResult(
    val fileId: Long,
    val language: String,
    val release: String,
    val downloadCount: Int,
    val hearingImpaired: Boolean,
    val fps: Double?,
    val fromTrusted: Boolean,
    val fileName: String? = null,
)
