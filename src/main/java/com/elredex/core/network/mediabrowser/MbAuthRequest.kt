/*
 * JSON body for authentication; the credentials are sent under the keys Username and Pw.
 */
package com.elredex.core.network.mediabrowser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MbAuthRequest(
    @SerialName("Username") val username: String,
    @SerialName("Pw") val password: String,
)
