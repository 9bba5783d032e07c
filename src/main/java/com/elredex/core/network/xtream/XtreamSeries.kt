@file:OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)

package com.elredex.core.network.xtream

import com.elredex.core.network.json.FlexibleDoubleSerializer
import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.FlexibleStringListSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Series entry from an Xtream panel listing.
 *
 * Every field is optional and read through a flexible serializer.
 */
@Serializable
data class XtreamSeries(
    @SerialName("series_id")
    @Serializable(with = FlexibleLongSerializer::class) val seriesId: Long? = null,
    @Serializable(with = FlexibleStringSerializer::class) val name: String? = null,
    @SerialName("category_id")
    @Serializable(with = FlexibleStringSerializer::class) val categoryId: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val plot: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val cover: String? = null,
    @SerialName("backdrop_path")
    @Serializable(with = FlexibleStringListSerializer::class) val backdropPath: List<String> = emptyList(),
    @SerialName("releaseDate") @JsonNames("release_date")
    @Serializable(with = FlexibleStringSerializer::class) val release: String? = null,
    @Serializable(with = FlexibleDoubleSerializer::class) val rating: Double? = null,
    @Serializable(with = FlexibleStringSerializer::class) val genre: String? = null,
    @SerialName("episode_run_time")
    @Serializable(with = FlexibleStringSerializer::class) val episodeRunTime: String? = null,
    @SerialName("last_modified")
    @Serializable(with = FlexibleLongSerializer::class) val lastModified: Long? = null,
    @Serializable(with = FlexibleStringSerializer::class) val tmdb: String? = null,
    @SerialName("tmdb_id")
    @Serializable(with = FlexibleStringSerializer::class) val tmdbIdAlt: String? = null,
)
