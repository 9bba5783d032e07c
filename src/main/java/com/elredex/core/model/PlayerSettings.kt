/*
 * Serializable player settings: a global EPG offset and an audio delay.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

/** Player preferences; every field has a default. */
@Serializable
data class PlayerSettings(
    /** Added to every source's own EPG offset. */
    val epgGlobalOffsetMinutes: Int = 0,
    /** Audio shift against the picture, positive when the sound comes later. */
    val audioDelayMs: Int = 0,
) {
    /**
     * Returns a changed copy. The value is stored as given, with no clamping, so negative delays
     * are kept too.
     */
    fun withAudioDelay(delayMs: Int): PlayerSettings = copy(audioDelayMs = delayMs)
}
