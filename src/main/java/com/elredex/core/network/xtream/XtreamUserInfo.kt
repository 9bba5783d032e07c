package com.elredex.core.network.xtream

import com.elredex.core.network.json.FlexibleBooleanSerializer
import com.elredex.core.network.json.FlexibleIntSerializer
import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.FlexibleStringListSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Xtream user info. Every field is declared with a flexible serializer so that loosely
 * typed values can still be decoded; each field is optional and falls back to its
 * default when missing.
 */
@Serializable
data class XtreamUserInfo(
    @Serializable(with = FlexibleStringSerializer::class) val username: String? = null,
    @Serializable(with = FlexibleIntSerializer::class) val auth: Int? = null,
    @Serializable(with = FlexibleStringSerializer::class) val status: String? = null,
    @Serializable(with = FlexibleLongSerializer::class) @SerialName("exp_date") val expDate: Long? = null,
    @Serializable(with = FlexibleBooleanSerializer::class) @SerialName("is_trial") val isTrial: Boolean? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("active_cons")
    val activeConnections: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("max_connections")
    val maxConnections: Int? = null,
    @Serializable(with = FlexibleLongSerializer::class) @SerialName("created_at") val createdAt: Long? = null,
    @Serializable(with = FlexibleStringListSerializer::class)
    @SerialName("allowed_output_formats")
    val allowedOutputFormats: List<String> = emptyList(),
)
