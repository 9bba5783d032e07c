/*
 * Describes one live stream entry from a JSON listing as an immutable, nullable-field data class.
 * It has no behaviour of its own: kotlinx.serialization builds instances, and each field's
 * decoding is handed to one of the Flexible serializers chosen by its Kotlin type. SerialName maps
 * snake_case JSON keys such as stream_id to camelCase properties.
 */
package com.elredex.core.network.xtream

import com.elredex.core.network.json.FlexibleIntSerializer
import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding never fails for a missing key; an empty object {}
 * yields an instance with all eleven fields null.
 */
@Serializable
data class XtreamLiveStream(
    @Serializable(with = FlexibleIntSerializer::class)
    val num: Int? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    val name: String? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    @SerialName("stream_type")
    val streamType: String? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    @SerialName("stream_id")
    val streamId: Long? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    @SerialName("stream_icon")
    val streamIcon: String? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    @SerialName("epg_channel_id")
    val epgChannelId: String? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    val added: Long? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    @SerialName("category_id")
    val categoryId: String? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("tv_archive")
    val tvArchive: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("tv_archive_duration")
    val tvArchiveDuration: Int? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    @SerialName("direct_source")
    val directSource: String? = null
)
