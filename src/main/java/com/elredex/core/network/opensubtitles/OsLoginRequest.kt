/*
 * Request body of an OpenSubtitles login, sent with both credentials.
 */
package com.elredex.core.network.opensubtitles

import kotlinx.serialization.Serializable

@Serializable
data class OsLoginRequest(
    val username: String,
    val password: String,
)
