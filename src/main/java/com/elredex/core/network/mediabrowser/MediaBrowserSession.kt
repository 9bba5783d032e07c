package com.elredex.core.network.mediabrowser

/**
 * Connection details for a media browser server.
 *
 * [toString] only shows [flavor] so the URL, user and token stay out of logs.
 */
data class MediaBrowserSession(
    val flavor: MediaBrowserFlavor,
    val serverUrl: String,
    val userId: String,
    val accessToken: String,
    val deviceId: String,
) {
    /**
     * The generated data-class toString would print every property, accessToken included; this
     * override keeps them out.
     */
    override fun toString(): String =
        "MediaBrowserSession(flavor=$flavor, ***)"
}
