package com.elredex.core.model

import kotlinx.serialization.Serializable

/** One programme of the EPG. */
@Serializable
data class EpgProgram(
    val id: Long,
    val sourceId: Long,
    val epgChannelId: String,
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val subtitle: String? = null,
    val description: String? = null,
    val category: String? = null,
    val iconUrl: String? = null,
    val episodeNum: String? = null,
    val isSportEvent: Boolean = false,
    val isLive: Boolean = false,
)
