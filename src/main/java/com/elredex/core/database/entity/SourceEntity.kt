package com.elredex.core.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.elredex.core.model.SourceType

/** A configured source; its categories, channels and VOD rows cascade with it. Secrets are stored elsewhere. */
@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val type: SourceType,
    val url: String,
    val username: String?,
    val epgUrl: String?,
    val userAgent: String?,
    val epgOffsetMinutes: Int,
    val enabled: Boolean,
    val sortOrder: Int,
    val lastSyncedAt: Long?,
    val createdAt: Long,
)
