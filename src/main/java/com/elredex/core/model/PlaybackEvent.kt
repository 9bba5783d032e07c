/*
 * Pairs a playback action on one item with its progress percentage.
 */
package com.elredex.core.model

data class PlaybackEvent(
    val type: ProgressType,
    val itemId: Long,
    val action: PlaybackAction,
    val progressPercent: Double
)
