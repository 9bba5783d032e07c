package com.elredex.core.network.trakt

/** The scrobble endpoint per playback state. */
enum class TraktScrobbleAction(val path: String) {
    START("start"),
    PAUSE("pause"),
    STOP("stop"),
}
