/*
 * Holds the decoded history reply; missing added or not_found keys decode to null.
 */
package com.elredex.core.network.trakt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TraktHistoryResponse(
    val added: TraktCounts? = null,
    @SerialName("not_found") val notFound: TraktNotFound? = null
)
