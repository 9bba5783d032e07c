/*
 * Holds the attribute block of one subtitle entry for kotlinx.serialization, mapping snake_case
 * JSON keys to Kotlin names and sending the count, flags, fps and release through custom
 * serializers.
 */
package com.elredex.core.network.opensubtitles

import com.elredex.core.network.json.FlexibleBooleanSerializer
import com.elredex.core.network.json.FlexibleDoubleSerializer
import com.elredex.core.network.json.FlexibleIntSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a key missing from the JSON decodes to null, or to an empty list
 * for files, rather than failing.
 */
@Serializable
internal data class OsAttributes(
    val language: String? = null,
    @SerialName("download_count") @Serializable(with = FlexibleIntSerializer::class) val downloadCount: Int? = null,
    @SerialName("hearing_impaired") @Serializable(with = FlexibleBooleanSerializer::class) val hearingImpaired: Boolean? = null,
    @Serializable(with = FlexibleDoubleSerializer::class) val fps: Double? = null,
    @SerialName("from_trusted") @Serializable(with = FlexibleBooleanSerializer::class) val fromTrusted: Boolean? = null,
    @Serializable(with = FlexibleStringSerializer::class) val release: String? = null,
    val files: List<OsFile> = emptyList(),
)
