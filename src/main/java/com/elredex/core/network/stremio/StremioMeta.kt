/*
 * Decodes what Stremio add-ons return. A meta describes one title. Three wrappers match the
 * catalog, meta and stream resources, and each defaults to empty when its key is missing.
 */
package com.elredex.core.network.stremio

import com.elredex.core.network.json.FlexibleDoubleSerializer
import com.elredex.core.network.json.FlexibleStringListSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.Serializable

/** A movie or series as an add-on describes it; series carry their episodes in [videos]. */
@Serializable
data class StremioMeta(
    val id: String? = null,
    val type: String? = null,
    val name: String? = null,
    val description: String? = null,
    val poster: String? = null,
    val background: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val releaseInfo: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val released: String? = null,
    @Serializable(with = FlexibleDoubleSerializer::class) val imdbRating: Double? = null,
    @Serializable(with = FlexibleStringListSerializer::class) val genres: List<String> = emptyList(),
    @Serializable(with = FlexibleStringSerializer::class) val runtime: String? = null,
    val videos: List<StremioVideo> = emptyList(),
)

/**
 * The answer of the catalog resource; a missing "metas" key decodes as an empty list.
 */
@Serializable
data class StremioCatalogResponse(val metas: List<StremioMeta> = emptyList())

/**
 * The answer of the meta resource; meta is null when the add-on sends none.
 */
@Serializable
data class StremioMetaResponse(val meta: StremioMeta? = null)

/**
 * The answer of the stream resource; a missing "streams" key decodes as an empty list.
 */
@Serializable
data class StremioStreamResponse(val streams: List<StremioStream> = emptyList())
