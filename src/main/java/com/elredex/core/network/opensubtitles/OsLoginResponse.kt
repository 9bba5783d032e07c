package com.elredex.core.network.opensubtitles

import kotlinx.serialization.Serializable

/** The login answer; only the bearer [token] is used. */
@Serializable
data class OsLoginResponse(
    val token: String? = null,
)
