package com.elredex.core.network.plex

import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.Serializable

/** A library section ("movie", "show", …). */
@Serializable
data class PlexDirectory(
    @Serializable(with = FlexibleStringSerializer::class) val key: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val type: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val title: String? = null,
)
