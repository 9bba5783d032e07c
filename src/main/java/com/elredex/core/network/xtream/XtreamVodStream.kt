package com.elredex.core.network.xtream

import com.elredex.core.network.json.FlexibleDoubleSerializer
import com.elredex.core.network.json.FlexibleIntSerializer
import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * VOD entry from an Xtream panel listing.
 *
 * Every field is optional and read through a flexible serializer.
 */
@Serializable
data class XtreamVodStream(
    @Serializable(with = FlexibleIntSerializer::class) val num: Int? = null,
    @Serializable(with = FlexibleStringSerializer::class) val name: String? = null,
    @SerialName("stream_id")
    @Serializable(with = FlexibleLongSerializer::class) val streamId: Long? = null,
    @SerialName("stream_icon")   @Serializable(with = FlexibleStringSerializer::class) val streamIcon: String? = null,
    @Serializable(with = FlexibleDoubleSerializer::class) val rating: Double? = null,
    @SerialName("rating_5based")
    @Serializable(with = FlexibleDoubleSerializer::class) val rating5Based: Double? = null,
    @Serializable(with = FlexibleLongSerializer::class) val added: Long? = null,
    @SerialName("category_id")
    @Serializable(with = FlexibleStringSerializer::class) val categoryId: String? = null,
    @SerialName("container_extension")
    @Serializable(with = FlexibleStringSerializer::class) val containerExtension: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val plot: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val genre: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val year: String? = null,
    @SerialName("direct_source")
    @Serializable(with = FlexibleStringSerializer::class) val directSource: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val tmdb: String? = null,
    // TMDB id sent under the alternative "tmdb_id" key.
    @SerialName("tmdb_id")
    @Serializable(with = FlexibleStringSerializer::class) val tmdbIdAlt: String? = null,
)
