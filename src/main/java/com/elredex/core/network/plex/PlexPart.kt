/*
 * Holds one media part decoded from Plex JSON, with duration read as a Long.
 */
package com.elredex.core.network.plex

import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so absent keys decode without error and leave that field null.
 */
@Serializable
data class PlexPart(
    @Serializable(with = FlexibleStringSerializer::class)
    val id: String? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    val key: String? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    val container: String? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    val duration: Long? = null,
)
