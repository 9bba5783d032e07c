/*
 * Decodes a user's Id and Name, each left null when absent.
 */
package com.elredex.core.network.mediabrowser

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MbUser(
    @SerialName("Id") val id: String? = null,
    @SerialName("Name") val name: String? = null,
)
