/*
 * Authentication reply decoded from JSON; each field defaults to null, so a reply missing any of
 * these keys still decodes.
 */
package com.elredex.core.network.mediabrowser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MbAuthResponse(
    @SerialName("AccessToken") val accessToken: String? = null,
    @SerialName("User") val user: MbUser? = null,
    @SerialName("ServerId") val serverId: String? = null,
)
