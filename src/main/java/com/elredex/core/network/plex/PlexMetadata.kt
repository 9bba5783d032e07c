/*
 * Models one Plex library item as decoded with kotlinx.serialization, where every scalar goes
 * through a flexible serializer and is null when the key is absent. The nested lists are read from
 * the capitalized JSON keys Genre, Media and Guid, and each falls back to an empty list rather
 * than null. The two derived properties below are plain getters with no backing field. That means
 * they are recomputed on every access and are left out of serialization.
 */
package com.elredex.core.network.plex

import com.elredex.core.network.json.ExternalIds
import com.elredex.core.network.json.FlexibleDoubleSerializer
import com.elredex.core.network.json.FlexibleIntSerializer
import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single Plex library item.
 * All fields are optional.
 *
 * Scalar fields are read and written through the flexible serializers.
 */
@Serializable
data class PlexMetadata(
    @Serializable(with = FlexibleStringSerializer::class) val ratingKey: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val key: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val type: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val title: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val summary: String? = null,
    @Serializable(with = FlexibleIntSerializer::class) val year: Int? = null,
    @Serializable(with = FlexibleStringSerializer::class) val thumb: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val art: String? = null,
    @Serializable(with = FlexibleLongSerializer::class) val duration: Long? = null,
    @Serializable(with = FlexibleDoubleSerializer::class) val rating: Double? = null,
    @Serializable(with = FlexibleDoubleSerializer::class) val audienceRating: Double? = null,
    @Serializable(with = FlexibleLongSerializer::class) val addedAt: Long? = null,
    @Serializable(with = FlexibleIntSerializer::class) val index: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class) val parentIndex: Int? = null,
    @Serializable(with = FlexibleStringSerializer::class) val parentRatingKey: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val grandparentRatingKey: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val grandparentTitle: String? = null,
    @Serializable(with = FlexibleIntSerializer::class) val leafCount: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class) val childCount: Int? = null,
    @SerialName("Genre") val genres: List<PlexTag> = emptyList(),
    @SerialName("Media") val media: List<PlexMedia> = emptyList(),
    @SerialName("Guid") val guids: List<PlexGuid> = emptyList(),
) {
    // Drops any guid whose id is null and keeps the remaining ids in their original order before
    // handing them to ExternalIds.fromPlexGuids. For example, guid ids of a, null and b pass the
    // two-element list [a, b]. An item with no Guid entries passes an empty list.
    val externalIds: ExternalIds get() = ExternalIds.fromPlexGuids(guids.mapNotNull { it.id })

    /** The first part that has a key, searching the media in order. */
    val firstPart: PlexPart? get() = media.firstNotNullOfOrNull { m -> m.parts.firstOrNull { it.key != null } }
}
