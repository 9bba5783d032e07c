/*
 * Wraps a Retrofit interface for subtitle search, login and download, and returns each outcome as
 * an AppResult. Each public method first trims the API key and returns a validation error if the
 * key is empty. Otherwise it sends the request inside safeNetworkCall on the injected IO
 * dispatcher. One Retrofit instance is built per client, on a derived OkHttp client whose
 * interceptor adds fixed headers to every request. Search hits are mapped to SubtitleResult, and
 * entries that lack attributes or a file id are dropped.
 */
package com.elredex.core.network.opensubtitles

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.common.dispatchers.C0reDispatchers
import com.elredex.core.common.dispatchers.Dispatcher
import com.elredex.core.network.di.NetworkJson
import com.elredex.core.network.http.ApiHttpClient
import com.elredex.core.network.http.bodyOrThrow
import com.elredex.core.network.http.fail
import com.elredex.core.network.http.safeNetworkCall

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * OpenSubtitles REST API v1 client: Suche nach Suchbegriff, IMDb-/TMDB-ID, Sprache und
 * Staffel/Folge sowie Login und Download.
 */
class OpenSubtitlesClient(
    okHttpClient: OkHttpClient,
    json: Json,
    private val ioDispatcher: CoroutineDispatcher,
    baseUrl: String,
) {
    /**
     * Retrofit rejects a base URL that does not end in '/', so one is appended when it is missing;
     * for example, "…/v1" becomes "…/v1/".
     */
    private val api: OpenSubtitlesApi =
        Retrofit
            .Builder()
            .baseUrl(if (baseUrl.endsWith('/')) baseUrl else "$baseUrl/")
            .client(
                ApiHttpClient
                    .derive(okHttpClient)
                    .newBuilder()
                    .addInterceptor { chain ->
                        val request = chain.request()
                        val builder =
                            request
                                .newBuilder()
                                .header("User-Agent", USER_AGENT)
                                .header("Accept", "application/json")
                        // The JSON Content-Type is added only to requests without a body, so
                        // requests that carry a body keep whatever content type that body
                        // declares.
                        if (request.body == null) builder.header("Content-Type", "application/json")
                        // header() replaces any existing value, so User-Agent and Accept are
                        // identical on every call.
                        chain.proceed(builder.build())
                    }.build(),
            ).addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(OpenSubtitlesApi::class.java)

    /**
     * This is the injected constructor, and it always uses DEFAULT_BASE_URL; the primary
     * constructor is the only way to target another host.
     */
    @Inject
    constructor(
        okHttpClient: OkHttpClient,
        @NetworkJson json: Json,
        @Dispatcher(C0reDispatchers.IO) ioDispatcher: CoroutineDispatcher,
    ) : this(okHttpClient, json, ioDispatcher, DEFAULT_BASE_URL)

    /**
     * Sucht Untertitel-Kandidaten. [imdbId] mit oder ohne führendes "tt"; mindestens ein
     * Such-Kriterium (Query/IMDb/TMDB) ist Pflicht.
     */
    suspend fun search(
        apiKey: String?,
        query: String? = null,
        imdbId: String? = null,
        tmdbId: Long? = null,
        languages: List<String> = emptyList(),
        season: Int? = null,
        episode: Int? = null,
    ): AppResult<List<SubtitleResult>> {
        // A null or whitespace-only key becomes empty and returns before any network call is made.
        val key = apiKey?.trim().orEmpty()
        if (key.isEmpty()) return missingKey()
        // Normalizes the IMDb id, so " tt0012345 " becomes 12345L; leading zeros are dropped. An
        // id that does not parse becomes null and counts as absent.
        val cleanImdb = imdbId?.trim()?.removePrefix("tt")?.toLongOrNull()
        // A blank query counts as missing, so a blank query plus an unparseable IMDb id and no
        // TMDB id fails here.
        if (query.isNullOrBlank() && cleanImdb == null && tmdbId == null) {
            return AppResult.Error(AppError.Validation("Suchbegriff, IMDb- oder TMDB-ID erforderlich"))
        }
        // Alphabetisch sortiert.
        val params =
            sortedMapOf<String, String>().apply {
                // The query is trimmed and lowercased, and it is left out entirely if it is empty
                // after trimming.
                query?.trim()?.takeIf { it.isNotEmpty() }?.let { put("query", it.lowercase()) }
                cleanImdb?.let { put("imdb_id", it.toString()) }
                tmdbId?.let { put("tmdb_id", it.toString()) }
                // Languages are trimmed, lowercased, deduplicated and sorted; for example, ["EN",
                // " de", "en", ""] becomes "de,en".
                languages
                    .map { it.trim().lowercase() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .sorted()
                    .takeIf { it.isNotEmpty() }
                    ?.let { put("languages", it.joinToString(",")) }
                // Season and episode are sent as given whenever they are non-null; there is no
                // range check.
                season?.let { put("season_number", it.toString()) }
                episode?.let { put("episode_number", it.toString()) }
            }
        return safeNetworkCall(ioDispatcher) {
            api
                .search(key, params)
                .bodyOrThrow()
                .data
                .mapNotNull { sub -> sub.toResult() }
        }
    }

    suspend fun login(
        apiKey: String?,
        username: String,
        password: String,
    ): AppResult<String> {
        val key = apiKey?.trim().orEmpty()
        if (key.isEmpty()) return missingKey()
        return safeNetworkCall(ioDispatcher) {
            // A missing or blank token in an otherwise successful response is reported as
            // Unauthorized.
            val token = api.login(key, OsLoginRequest(username, password)).bodyOrThrow().token
            if (token.isNullOrBlank()) fail(AppError.Unauthorized())
            token
        }
    }

    /** Fordert den Download-Link für [fileId] an; ein nicht leeres [token] wird als Bearer-Auth mitgeschickt. */
    suspend fun download(
        apiKey: String?,
        fileId: Long,
        token: String? = null,
    ): AppResult<SubtitleDownload> {
        val key = apiKey?.trim().orEmpty()
        if (key.isEmpty()) return missingKey()
        return safeNetworkCall(ioDispatcher) {
            // A null or blank token gives a null auth value, so the request goes out without a
            // Bearer credential.
            val auth = token?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
            val body = api.download(key, auth, OsDownloadRequest(fileId)).bodyOrThrow()
            val link = body.link
            // Because fail does not return, link is treated as non-null in the SubtitleDownload
            // call below.
            if (link.isNullOrBlank()) fail(AppError.Parse("Kein Download-Link erhalten"))
            SubtitleDownload(
                link = link,
                fileName = body.fileName,
                remaining = body.remaining,
                resetTimeUtc = body.resetTimeUtc,
            )
        }
    }

    private fun OsSubtitle.toResult(): SubtitleResult? {
        val attrs = attributes ?: return null
        // Only the first file that has a non-null fileId is used, and the other files of the
        // subtitle are ignored.
        val file = attrs.files.firstOrNull { it.fileId != null } ?: return null
        val id = file.fileId ?: return null
        // Missing fields get defaults: an empty language, a release that falls back to the file
        // name and then to "", zero downloads, false flags, and null fps when fps is not positive.
        return SubtitleResult(
            fileId = id,
            language = attrs.language.orEmpty(),
            release = attrs.release ?: file.fileName.orEmpty(),
            downloadCount = attrs.downloadCount ?: 0,
            hearingImpaired = attrs.hearingImpaired ?: false,
            fps = attrs.fps?.takeIf { it > 0.0 },
            fromTrusted = attrs.fromTrusted ?: false,
            fileName = file.fileName,
        )
    }

    /**
     * This error is shared by all three public methods when the key is empty.
     */
    private fun missingKey() = AppResult.Error(AppError.Validation("Kein OpenSubtitles-API-Key hinterlegt"))

    companion object {
        // The default URL already ends in '/', so the constructor's normalization leaves it
        // unchanged.
        const val DEFAULT_BASE_URL = "https://api.opensubtitles.com/api/v1/"
        const val USER_AGENT = "ElreDex v1.0"
    }
}
