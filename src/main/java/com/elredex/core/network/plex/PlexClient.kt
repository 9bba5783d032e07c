/*
 * Fetches Plex library data: sections, paged section items, an item's children and every episode
 * of a show. Each public method builds its URL with PlexUrls and runs inside safeNetworkCall on
 * the IO dispatcher, so failures come back as an AppResult rather than being thrown. All of them
 * go through get, which decodes the response as a PlexEnvelope and returns its container.
 */
package com.elredex.core.network.plex

import com.elredex.core.common.AppResult
import com.elredex.core.common.dispatchers.C0reDispatchers
import com.elredex.core.common.dispatchers.Dispatcher
import com.elredex.core.network.di.NetworkJson
import com.elredex.core.network.http.HttpEngine
import com.elredex.core.network.http.safeNetworkCall

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json

import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * Lecture des media servers. La transport (engine OkHttp + parsing JSON) est mutualisée via
 * [HttpEngine], le mapping d'erreurs via [safeNetworkCall] — ce client ne garde que la sémantique
 * Plex (URLs + headers).
 */
class PlexClient internal constructor(
    private val engine: HttpEngine,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /**
     * The injected constructor builds the HttpEngine from the shared OkHttpClient and Json, while
     * the internal primary constructor accepts an engine directly.
     */
    @Inject
    constructor(
        okHttpClient: OkHttpClient,
        @NetworkJson json: Json,
        @Dispatcher(C0reDispatchers.IO) ioDispatcher: CoroutineDispatcher,
    ) : this(HttpEngine(okHttpClient, json), ioDispatcher)

    suspend fun getLibrarySections(server: PlexServer): AppResult<List<PlexDirectory>> =
        safeNetworkCall(ioDispatcher) {
            val url = PlexUrls.api(server, "library", "sections").build()
            get(server, url).directories
        }

    suspend fun getSectionItems(
        server: PlexServer,
        sectionKey: String,
        start: Int? = null,
        size: Int? = null,
    ): AppResult<PlexPage> = safeNetworkCall(ioDispatcher) {
        val builder = PlexUrls.api(server, "library", "sections", sectionKey, "all")
            .addQueryParameter("includeGuids", "1")
        // Paging parameters are added only when given, so with both null the request carries
        // neither start nor size.
        start?.let { builder.addQueryParameter("X-Plex-Container-Start", it.toString()) }
        size?.let { builder.addQueryParameter("X-Plex-Container-Size", it.toString()) }
        val container = get(server, builder.build())
        // When the container has no totalSize, its size is used instead, so a page with size 50
        // and no totalSize reports 50.
        PlexPage(container.metadata, container.totalSize ?: container.size)
    }

    suspend fun getChildren(server: PlexServer, ratingKey: String): AppResult<List<PlexMetadata>> =
        safeNetworkCall(ioDispatcher) {
            val url = PlexUrls.api(server, "library", "metadata", ratingKey, "children").build()
            get(server, url).metadata
        }

    suspend fun getAllEpisodes(server: PlexServer, showRatingKey: String): AppResult<List<PlexMetadata>> =
        safeNetworkCall(ioDispatcher) {
            val url = PlexUrls.api(server, "library", "metadata", showRatingKey, "allLeaves")
                .addQueryParameter("includeGuids", "1")
                .build()
            get(server, url).metadata
        }

    /**
     * Exceptions are not caught here; they reach the caller's safeNetworkCall block.
     */
    internal suspend fun get(server: PlexServer, url: HttpUrl): PlexMediaContainer =
        engine.getJson(url, PlexEnvelope.serializer(), PlexUrls.headers(server)).container
}
