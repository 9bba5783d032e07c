/*
 * Holds one media entry for kotlinx.serialization decoding, with its parts read from the JSON key
 * Part.
 */
package com.elredex.core.network.plex

import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so a missing key decodes to null or an empty list instead of failing.
 */
@Serializable
data class PlexMedia(
    @Serializable(with = FlexibleStringSerializer::class)
    val container: String? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    val videoResolution: String? = null,
    @SerialName("Part") val parts: List<PlexPart> = emptyList(),
)
