/*
 * Request bodies of the Trakt API. SerialName maps properties to the snake_case keys Trakt
 * expects. The history types nest from show to season to episode, so episodes are named by their
 * number within a season.
 */
package com.elredex.core.network.trakt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Requests a device code; only the client id is sent.
 */
@Serializable
data class TraktDeviceCodeRequest(
    @SerialName("client_id") val clientId: String,
)

/**
 * Exchanges the code for tokens, together with the client credentials.
 */
@Serializable
data class TraktDeviceTokenRequest(
    val code: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("client_secret") val clientSecret: String,
)

/**
 * The caller passes the grant type and redirect URI; nothing here fixes them.
 */
@Serializable
data class TraktRefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("client_secret") val clientSecret: String,
    @SerialName("redirect_uri") val redirectUri: String,
    @SerialName("grant_type") val grantType: String,
)

/** An episode in a scrobble: by its own [ids], or by season and number under a show. */
@Serializable
data class TraktEpisodeRef(
    val ids: TraktIds? = null,
    val season: Int? = null,
    val number: Int? = null,
)

/**
 * One movie or episode by its ids; without watchedAt the time is left to the server.
 */
@Serializable
data class TraktHistoryItem(
    val ids: TraktIds,
    @SerialName("watched_at") val watchedAt: String? = null,
)

/** A show in a history request, with its episodes by season and number. */
@Serializable
data class TraktHistoryShow(
    val ids: TraktIds,
    val seasons: List<TraktHistorySeason>,
)

/**
 * A season by its number, with its episodes numbered inside it.
 */
@Serializable
data class TraktHistorySeason(
    val number: Int,
    val episodes: List<TraktHistoryEpisode>,
)

@Serializable
data class TraktHistoryEpisode(
    val number: Int,
    @SerialName("watched_at") val watchedAt: String? = null,
)
