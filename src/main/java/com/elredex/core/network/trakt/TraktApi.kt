/*
 * Declares the Retrofit endpoints for Trakt's OAuth device authorization, token refresh,
 * scrobbling and history sync. Each call suspends and returns a raw Response, so a non-2xx status
 * comes back to the caller rather than being thrown. In the device flow, deviceCode starts
 * authorization and deviceToken then exchanges its result for tokens.
 */
package com.elredex.core.network.trakt

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

// The Trakt "trakt-api-key" (the client id) is passed per call as a header.
internal interface TraktApi {

    /**
     * Every endpoint pins API version 2 with this static header.
     */
    @Headers("trakt-api-version: 2")
    @POST("oauth/device/code")
    suspend fun deviceCode(
        @Header("trakt-api-key") clientId: String,
        @Body body: TraktDeviceCodeRequest,
    ): Response<TraktDeviceCodeDto>

    @Headers("trakt-api-version: 2")
    @POST("oauth/device/token")
    suspend fun deviceToken(
        @Header("trakt-api-key") clientId: String,
        @Body body: TraktDeviceTokenRequest,
    ): Response<TraktTokenDto>

    @Headers("trakt-api-version: 2")
    @POST("oauth/token")
    suspend fun refreshToken(
        @Header("trakt-api-key") clientId: String,
        @Body body: TraktRefreshRequest,
    ): Response<TraktTokenDto>

    /**
     * The action argument becomes the last path segment; the Authorization string is sent
     * verbatim, so the caller supplies the complete header value.
     */
    @Headers("trakt-api-version: 2")
    @POST("scrobble/{action}")
    suspend fun scrobble(
        @Header("trakt-api-key") clientId: String,
        @Header("Authorization") authorization: String,
        @Path("action") action: String,
        @Body body: TraktScrobbleRequest,
    ): Response<TraktScrobbleResponse>

    // Posts to the user's history.
    @Headers("trakt-api-version: 2")
    @POST("sync/history")
    suspend fun addToHistory(
        @Header("trakt-api-key") clientId: String,
        @Header("Authorization") authorization: String,
        @Body body: TraktHistoryRequest,
    ): Response<TraktHistoryResponse>
}
