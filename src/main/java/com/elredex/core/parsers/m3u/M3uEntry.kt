package com.elredex.core.parsers.m3u

import com.elredex.core.model.ContentKind

/** One playlist entry as read from the file; header values already fill the gaps. */
data class M3uEntry(
    val title: String,
    val url: String,
    /** EXTINF seconds, -1 when unknown. */
    val duration: Long,
    val tvgId: String? = null,
    val tvgName: String? = null,
    val tvgLogo: String? = null,
    val group: String? = null,
    val channelNumber: Int? = null,
    val catchup: String? = null,
    val catchupDays: Int? = null,
    val catchupSource: String? = null,
    val timeshift: Int? = null,
    val userAgent: String? = null,
    val referrer: String? = null,
    val kind: ContentKind,
)
