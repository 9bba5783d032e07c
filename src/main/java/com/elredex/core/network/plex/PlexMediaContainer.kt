package com.elredex.core.network.plex

import com.elredex.core.network.json.FlexibleIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A Plex listing: library sections in [directories], items in [metadata]. */
@Serializable
data class PlexMediaContainer(
    @Serializable(with = FlexibleIntSerializer::class) val size: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class) val totalSize: Int? = null,
    @SerialName("Directory") val directories: List<PlexDirectory> = emptyList(),
    @SerialName("Metadata") val metadata: List<PlexMetadata> = emptyList(),
)
