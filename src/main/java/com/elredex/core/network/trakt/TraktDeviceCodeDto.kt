package com.elredex.core.network.trakt

import com.elredex.core.network.json.FlexibleLongSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The answer to a device-code request; every field may be missing. */
@Serializable
internal data class TraktDeviceCodeDto(
    @SerialName("device_code") val deviceCode: String? = null,
    @SerialName("user_code") val userCode: String? = null,
    @SerialName("verification_url") val verificationUrl: String? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    @SerialName("expires_in") val expiresIn: Long? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    val interval: Long? = null,
)
