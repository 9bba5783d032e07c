package com.elredex.core.network.mediabrowser

import okhttp3.Headers

object MediaBrowserAuth {
    const val CLIENT = "ElreDex"
    const val DEVICE = "Android"
    const val VERSION = "1.0"

    fun headers(session: MediaBrowserSession): Headers = headers(session.flavor, session.deviceId, session.accessToken)

    /**
     * Jellyfin gets the value in Authorization. Emby gets it in X-Emby-Authorization, plus a
     * separate X-Emby-Token only when the token is non-blank.
     */
    fun headers(flavor: MediaBrowserFlavor, deviceId: String, token: String?): Headers {
        val builder = Headers.Builder().add("Accept", "application/json")
        val value = headerValue(deviceId, token)
        when (flavor) {
            MediaBrowserFlavor.JELLYFIN -> builder.add("Authorization", value)
            MediaBrowserFlavor.EMBY -> {
                builder.add("X-Emby-Authorization", value)
                if (!token.isNullOrBlank()) builder.add("X-Emby-Token", token)
            }
        }
        return builder.build()
    }

    /**
     * A null or blank token drops the Token field. For deviceId "d1" the result is: MediaBrowser
     * Client="ElreDex", Device="Android", DeviceId="d1", Version="1.0"
     */
    fun headerValue(deviceId: String, token: String?): String = buildString {
        append("MediaBrowser ")
        append("Client=\"").append(quote(CLIENT)).append("\", ")
        append("Device=\"").append(quote(DEVICE)).append("\", ")
        append("DeviceId=\"").append(quote(deviceId)).append("\", ")
        append("Version=\"").append(quote(VERSION)).append('"')
        if (!token.isNullOrBlank()) append(", Token=\"").append(quote(token)).append('"')
    }

    // Strips characters that would break out of a quoted header value.
    private fun quote(value: String): String = value.replace("\"", "").replace("\r", "").replace("\n", "")
}
