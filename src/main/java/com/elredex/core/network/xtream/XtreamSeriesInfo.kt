package com.elredex.core.network.xtream

import com.elredex.core.network.json.FlexibleIntSerializer
import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** `get_series_info` with its episodes flattened and sorted by season and number. */
data class XtreamSeriesInfo(
    val seriesId: Long,
    val info: XtreamSeriesDetails?,
    val seasons: List<XtreamSeason>,
    val episodes: List<XtreamEpisode>,
)

/** The `info` object of `get_series_info`. */
@Serializable
data class XtreamSeriesDetails(
    @Serializable(with = FlexibleStringSerializer::class) val name: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val cover: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val plot: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val genre: String? = null,
)

@Serializable
data class XtreamSeason(
    @SerialName("season_number")
    @Serializable(with = FlexibleIntSerializer::class) val seasonNumber: Int? = null,
    @Serializable(with = FlexibleStringSerializer::class) val name: String? = null,
    @SerialName("episode_count")
    @Serializable(with = FlexibleIntSerializer::class) val episodeCount: Int? = null,
)

/** One episode; plot, duration and image sit in its `info` object on the wire. */
@Serializable
data class XtreamEpisode(
    @Serializable(with = FlexibleStringSerializer::class) val id: String? = null,
    @SerialName("episode_num")
    @Serializable(with = FlexibleIntSerializer::class) val episodeNum: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class) val season: Int? = null,
    @Serializable(with = FlexibleStringSerializer::class) val title: String? = null,
    @SerialName("container_extension")
    @Serializable(with = FlexibleStringSerializer::class) val containerExtension: String? = null,
    val info: XtreamEpisodeInfo? = null,
) {
    val plot: String? get() = info?.plot
    val durationSecs: Long? get() = info?.durationSecs
    val image: String? get() = info?.movieImage
}

@Serializable
data class XtreamEpisodeInfo(
    @Serializable(with = FlexibleStringSerializer::class) val plot: String? = null,
    @SerialName("duration_secs")
    @Serializable(with = FlexibleLongSerializer::class) val durationSecs: Long? = null,
    @SerialName("movie_image")
    @Serializable(with = FlexibleStringSerializer::class) val movieImage: String? = null,
)
