/*
 * Room row for one TV guide programme, with start and end times in milliseconds. Its id is a plain
 * Long primary key with no auto-generation, so callers must supply it. The composite indexes serve
 * queries by channel and start time, by time window, by sport flag and start time, and by source
 * and syncToken.
 */
package com.elredex.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Una voce di guida TV (un singolo programma in un canale).
 */
@Entity(
    tableName = "epg_programs",
    indices = [
        Index(value = ["epgChannelId", "startMs"]),
        Index(value = ["startMs", "endMs"]),
        Index(value = ["isSportEvent", "startMs"]),
        Index(value = ["sourceId", "syncToken"])
    ]
)
/**
 * syncToken is indexed after sourceId, so the rows of one source that carry a given token can be
 * found together.
 */
data class EpgProgramEntity(
    @PrimaryKey val id: Long,
    val sourceId: Long,
    val epgChannelId: String,
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val category: String?,
    val iconUrl: String?,
    val episodeNum: String?,
    val isSportEvent: Boolean,
    val isLive: Boolean,
    val syncToken: Long
)
