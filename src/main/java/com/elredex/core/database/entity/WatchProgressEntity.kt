/*
 * Room entity holding one saved playback position per profile and content key; the composite
 * primary key allows only one row per pair, and the index starts with profileId, completed and
 * updatedAt.
 */
package com.elredex.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import com.elredex.core.model.ProgressType

// One row per (profile, content).
@Entity(
    tableName = "watch_progress",
    primaryKeys = ["profileId", "contentKey"],
    indices = [Index("profileId", "completed", "updatedAt")],
)
/**
 * profileId defaults to 1 both in Kotlin and as the SQL column default, so rows written without a
 * profile belong to profile 1.
 */
data class WatchProgressEntity(
    val contentKey: String,
    val type: ProgressType,
    val itemId: Long,
    val title: String,
    val posterUrl: String?,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val completed: Boolean,
    @ColumnInfo(defaultValue = "1") val profileId: Long = 1,
)
