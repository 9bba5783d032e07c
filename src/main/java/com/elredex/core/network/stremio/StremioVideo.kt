/*
 * Holds one video entry for kotlinx.serialization, in which every field is nullable and defaults
 * to null, so keys missing from the input decode to null.
 */
package com.elredex.core.network.stremio

import com.elredex.core.network.json.FlexibleIntSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.Serializable

/**
 * Season, episode and number are decoded by FlexibleIntSerializer, and released by
 * FlexibleStringSerializer, instead of the default serializers for their types.
 */
@Serializable
data class StremioVideo(
    val id: String? = null,
    val title: String? = null,
    val name: String? = null,
    @Serializable(with = FlexibleIntSerializer::class) val season: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class) val episode: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class) val number: Int? = null,
    @Serializable(with = FlexibleStringSerializer::class) val released: String? = null,
    val thumbnail: String? = null,
    val overview: String? = null,
    val description: String? = null
)
