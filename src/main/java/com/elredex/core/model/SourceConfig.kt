package com.elredex.core.model

import kotlinx.serialization.Serializable

/** A configured content source; secrets live apart from it in the secure storage. */
@Serializable
data class SourceConfig(
    val id: Long = 0,
    val name: String,
    val type: SourceType,
    val url: String,
    val username: String? = null,
    val epgUrl: String? = null,
    /** A newline-separated User-Agent list (see [UserAgents.format]). */
    val userAgent: String? = null,
    val epgOffsetMinutes: Int = 0,
    val enabled: Boolean = true,
    val sortOrder: Int = 0,
    val lastSyncedAt: Long? = null,
    val createdAt: Long = 0,
)
