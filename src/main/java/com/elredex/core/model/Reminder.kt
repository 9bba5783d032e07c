package com.elredex.core.model

import kotlinx.serialization.Serializable

/**
 * A program reminder for a channel, starting at [startMs].
 */
@Serializable
data class Reminder(
    val id: Long = 0,
    val programId: Long,
    val channelId: Long,
    val title: String,
    val channelName: String,
    val startMs: Long,
)
