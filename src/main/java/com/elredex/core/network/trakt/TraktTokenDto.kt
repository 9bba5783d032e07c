/*
 * Maps a token JSON response's snake_case keys onto nullable fields, each defaulting to null so
 * that absent keys still decode.
 */
package com.elredex.core.network.trakt

import com.elredex.core.network.json.FlexibleLongSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both numeric fields, expires_in and created_at, decode through FlexibleLongSerializer instead of
 * the default Long handling.
 */
@Serializable
internal data class TraktTokenDto(
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    @SerialName("expires_in") val expiresIn: Long? = null,
    @Serializable(with = FlexibleLongSerializer::class)
    @SerialName("created_at") val createdAt: Long? = null,
    val scope: String? = null,
)
