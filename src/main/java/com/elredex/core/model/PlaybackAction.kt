/*
 * The three playback transitions a PlaybackEvent can report.
 */
package com.elredex.core.model

enum class PlaybackAction {
    START,
    PAUSE,
    STOP
}
