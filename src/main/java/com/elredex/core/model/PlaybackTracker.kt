/*
 * Contract for receiving PlaybackEvent values through a suspending callback.
 */
package com.elredex.core.model

interface PlaybackTracker {
    suspend fun onPlaybackEvent(event: PlaybackEvent)
}
