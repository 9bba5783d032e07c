package com.elredex.core.network.mediabrowser

import com.elredex.core.network.json.FlexibleDoubleSerializer
import com.elredex.core.network.json.FlexibleIntSerializer
import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The fields of a Jellyfin/Emby item that the mapper reads. All fields are optional.
 */
@Serializable
data class MediaBrowserItem(
    @SerialName("Id") val id: String? = null,
    @SerialName("Name") val name: String? = null,
    @SerialName("Type") val type: String? = null,
    @SerialName("CollectionType") val collectionType: String? = null,
    @SerialName("Overview") val overview: String? = null,
    @SerialName("ImageTags") val imageTags: Map<String, String> = emptyMap(),
    @SerialName("BackdropImageTags") val backdropImageTags: List<String> = emptyList(),
    @SerialName("ProductionYear") @Serializable(with = FlexibleIntSerializer::class) val productionYear: Int? = null,
    @SerialName("CommunityRating") @Serializable(with = FlexibleDoubleSerializer::class) val communityRating: Double? = null,
    @SerialName("Genres") val genres: List<String> = emptyList(),
    @SerialName("RunTimeTicks") @Serializable(with = FlexibleLongSerializer::class) val runTimeTicks: Long? = null,
    @SerialName("Container") val container: String? = null,
    @SerialName("DateCreated") val dateCreated: String? = null,
    @SerialName("ProviderIds") val providerIds: Map<String, String> = emptyMap(),
    @SerialName("SeriesId") val seriesId: String? = null,
    @SerialName("IndexNumber") @Serializable(with = FlexibleIntSerializer::class) val indexNumber: Int? = null,
    @SerialName("ParentIndexNumber") @Serializable(with = FlexibleIntSerializer::class) val parentIndexNumber: Int? = null,
    @SerialName("ChannelNumber") @Serializable(with = FlexibleStringSerializer::class) val channelNumber: String? = null,
    @SerialName("Number") @Serializable(with = FlexibleStringSerializer::class) val number: String? = null,
)
