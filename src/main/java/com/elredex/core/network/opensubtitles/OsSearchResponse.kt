/*
 * Holds one decoded search reply: the total count and the list of subtitle entries.
 */
package com.elredex.core.network.opensubtitles

import com.elredex.core.network.json.FlexibleIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both keys are optional; when absent they decode to a null count and an empty list.
 */
@Serializable
internal data class OsSearchResponse(
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("total_count") val totalCount: Int? = null,
    val data: List<OsSubtitle> = emptyList(),
)
