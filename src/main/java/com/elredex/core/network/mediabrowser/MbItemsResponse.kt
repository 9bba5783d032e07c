/*
 * Holds one decoded page of items plus its paging fields.
 */
package com.elredex.core.network.mediabrowser

import com.elredex.core.network.json.FlexibleIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing Items key decodes as an empty list, while an absent TotalRecordCount or StartIndex
 * stays null.
 */
@Serializable
data class MbItemsResponse(
    @SerialName("Items") val items: List<MediaBrowserItem> = emptyList(),
    @SerialName("TotalRecordCount")
    @Serializable(with = FlexibleIntSerializer::class)
    val totalRecordCount: Int? = null,
    @SerialName("StartIndex")
    @Serializable(with = FlexibleIntSerializer::class)
    val startIndex: Int? = null,
)
