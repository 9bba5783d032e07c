/*
 * Room table of program reminders that stores the title, channel name and start time in each row.
 */
package com.elredex.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique programId allows only one reminder per program, and startMs is indexed.
 */
@Entity(
    tableName = "reminders",
    indices = [Index(value = ["programId"], unique = true), Index("startMs")],
)
data class ReminderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val programId: Long,
    val channelId: Long,
    val title: String,
    val channelName: String,
    val startMs: Long,
)
