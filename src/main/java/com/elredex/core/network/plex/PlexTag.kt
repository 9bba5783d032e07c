/*
 * Wraps a single Plex tag string; a missing tag key decodes to null.
 */
package com.elredex.core.network.plex

import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class PlexTag(
    @Serializable(with = FlexibleStringSerializer::class)
    val tag: String? = null,
)
