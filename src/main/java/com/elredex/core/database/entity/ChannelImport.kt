/*
 * Holds one channel record as plain values: its source, optional category and number, stream and
 * logo addresses, guide id, catchup settings, sort position and sync token.
 */
package com.elredex.core.database.entity

import com.elredex.core.model.CatchupType

/**
 * As a data class it compares by every field, including syncToken; userAgent and referrer default
 * to null, so callers may leave them out.
 */
data class ChannelImport(
    val id: Long,
    val sourceId: Long,
    val categoryId: Long?,
    val remoteId: String,
    val name: String,
    val number: Int?,
    val logoUrl: String?,
    val streamUrl: String,
    val epgChannelId: String?,
    val groupTitle: String?,
    val catchupType: CatchupType,
    val catchupDays: Int,
    val catchupSource: String?,
    val sortOrder: Int,
    val syncToken: Long,
    val userAgent: String? = null,
    val referrer: String? = null,
)
