/*
 * Declares the Retrofit calls for subtitle search, login and download, each returning the raw
 * Response so callers can inspect status codes before reading the body.
 */
package com.elredex.core.network.opensubtitles

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * OpenSubtitles REST API.
 *
 * Auth header: `Api-Key: <key>` on every call.
 */
internal interface OpenSubtitlesApi {

    /**
     * Each map entry is sent as one query parameter, so callers choose the search filters.
     */
    @GET("subtitles")
    suspend fun search(
        @Header("Api-Key") apiKey: String,
        @QueryMap query: Map<String, String>,
    ): Response<OsSearchResponse>

    @POST("login")
    suspend fun login(
        @Header("Api-Key") apiKey: String,
        @Body body: OsLoginRequest,
    ): Response<OsLoginResponse>

    /**
     * Retrofit omits a null header, so a download can be sent without an Authorization header.
     */
    @POST("download")
    suspend fun download(
        @Header("Api-Key") apiKey: String,
        @Header("Authorization") authorization: String?,
        @Body body: OsDownloadRequest,
    ): Response<OsDownloadResponse>
}
