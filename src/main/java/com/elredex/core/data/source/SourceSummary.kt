package com.elredex.core.data.source

/**
 * Per-source catalog totals plus optional account info: server status and active
 * connections vs the allowed maximum.
 */
data class SourceSummary(
    val id: Long,
    val name: String,
    val type: String,
    val lastSyncMs: Long?,
    val channelCount: Int,
    val movieCount: Int,
    val seriesCount: Int,
    val serverStatus: String? = null,
    val activeConnections: Int? = null,
    val maxConnections: Int? = null,
    val expiresAtMs: Long? = null,
)
