/*
 * The client turns a MediaBrowserSession into MediaBrowser API URLs, sends them through an
 * HttpEngine on the injected IO dispatcher, and maps the JSON replies into app types.
 * authenticateByName has to come first, because it builds the session whose server URL, user id,
 * token, device id and flavor every browse call reads. Browse calls build their URL with api() and
 * fetch it with get(), which adds the session's auth headers. Every suspending call returns an
 * AppResult produced by safeNetworkCall. The stream and image methods only build strings and make
 * no request.
 */
package com.elredex.core.network.mediabrowser

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.common.dispatchers.C0reDispatchers
import com.elredex.core.common.dispatchers.Dispatcher
import com.elredex.core.network.di.NetworkJson
import com.elredex.core.network.http.HttpEngine
import com.elredex.core.network.http.ServerUrls
import com.elredex.core.network.http.fail
import com.elredex.core.network.http.safeNetworkCall
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

/**
 * Emby / Jellyfin (the "Media Browser" family) client over the MediaBrowser HTTP
 * API. ONE class serves both flavors — callers pass the [MediaBrowserFlavor],
 * which only changes whether the user-scoped browse endpoints are prefixed with
 * `/Users/{userId}/…` (Emby) or filter by `userId=` (Jellyfin). Auth, browse,
 * episode, live-TV and URL building are all here.
 */
public class MediaBrowserClient internal constructor(
    private val engine: HttpEngine,
    private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * Dependency injection uses this constructor, which wraps the OkHttpClient and Json in a new
     * HttpEngine; the internal primary constructor takes a ready engine instead.
     */
    @Inject
    public constructor(
        okHttpClient: OkHttpClient,
        @NetworkJson json: Json,
        @Dispatcher(C0reDispatchers.IO) ioDispatcher: CoroutineDispatcher,
    ) : this(HttpEngine(okHttpClient, json), ioDispatcher)

    /** AuthenticateByName. Unauthorized on a missing or blank token or user id. */
    public suspend fun authenticateByName(
        flavor: MediaBrowserFlavor,
        serverUrl: String,
        username: String,
        password: String,
        deviceId: String,
    ): AppResult<MediaBrowserSession> = safeNetworkCall(ioDispatcher) {
        // The normalized base is used for this request and is also stored in the session, so later
        // calls start from the same form of the server URL.
        val base = ServerUrls.normalize(serverUrl)
        val url = ServerUrls.build(base, "Users", "AuthenticateByName").build()
        val body = engine.json.encodeToJsonElement(
            MbAuthRequest.serializer(),
            MbAuthRequest(username = username, password = password),
        )
        // No access token exists yet for the login request itself.
        val response = engine.postJson(
            url,
            body,
            MbAuthResponse.serializer(),
            MediaBrowserAuth.headers(flavor, deviceId, token = null),
        )
        // takeIf turns an empty or whitespace-only value into null, so a blank token or user id
        // fails the same check as a missing one.
        val token = response.accessToken?.takeIf { it.isNotBlank() }
        val userId = response.user?.id?.takeIf { it.isNotBlank() }
        if (token == null || userId == null) fail(AppError.Unauthorized())
        MediaBrowserSession(
            flavor = flavor,
            serverUrl = base,
            userId = userId,
            accessToken = token,
            deviceId = deviceId,
        )
    }

    /** The library folders / views (movies, tvshows, livetv, …). */
    public suspend fun getViews(session: MediaBrowserSession): AppResult<List<MediaBrowserItem>> =
        safeNetworkCall(ioDispatcher) {
            // With userId "u1", Jellyfin gets UserViews?userId=u1 and Emby gets Users/u1/Views;
            // both replies are read as the same items response.
            val url = when (session.flavor) {
                MediaBrowserFlavor.JELLYFIN ->
                    api(session, "UserViews").addQueryParameter("userId", session.userId)
                MediaBrowserFlavor.EMBY ->
                    api(session, "Users", session.userId, "Views")
            }.build()
            get(session, url).items
        }

    /**
     * A paged browse of items under a library ([parentId]).
     * [includeItemTypes] defaults to movies + series. Sorted by name; paged
     * server-side via Start/Limit.
     */
    public suspend fun getItems(
        session: MediaBrowserSession,
        parentId: String? = null,
        includeItemTypes: Set<MediaBrowserItemType> =
            setOf(MediaBrowserItemType.MOVIE, MediaBrowserItemType.SERIES),
        startIndex: Int = 0,
        limit: Int = DEFAULT_PAGE_SIZE,
    ): AppResult<MediaBrowserPage> = safeNetworkCall(ioDispatcher) {
        val url = when (session.flavor) {
            MediaBrowserFlavor.JELLYFIN ->
                api(session, "Items").addQueryParameter("userId", session.userId)
            MediaBrowserFlavor.EMBY ->
                api(session, "Users", session.userId, "Items")
        }.apply {
            // When parentId is null, no ParentId filter is sent, so the query is not limited to
            // one folder.
            if (parentId != null) addQueryParameter("ParentId", parentId)
            addQueryParameter("IncludeItemTypes", includeItemTypes.joinToString(",") { it.apiName })
            addQueryParameter("Recursive", "true")
            addQueryParameter("SortBy", "SortName")
            addQueryParameter("SortOrder", "Ascending")
            addQueryParameter("Fields", ITEM_FIELDS)
            // Bad paging input is clamped rather than rejected: startIndex -5 is sent as 0, limit
            // 0 as 1, and limit 1000 as MAX_PAGE_SIZE (500).
            addQueryParameter("StartIndex", startIndex.coerceAtLeast(0).toString())
            addQueryParameter("Limit", limit.coerceIn(1, MAX_PAGE_SIZE).toString())
        }.build()
        // If the server omits a total, it is estimated from the caller's startIndex plus the items
        // received, for example 200 + 37 = 237. A missing startIndex falls back to the caller's
        // value.
        val page = get(session, url)
        MediaBrowserPage(
            items = page.items,
            totalRecordCount = page.totalRecordCount ?: (startIndex + page.items.size),
            startIndex = page.startIndex ?: startIndex,
        )
    }

    /** Seasons of a series. */
    public suspend fun getSeasons(
        session: MediaBrowserSession,
        seriesId: String,
    ): AppResult<List<MediaBrowserItem>> = safeNetworkCall(ioDispatcher) {
        // Seasons use the same Shows path for both flavors, with the user always passed as a
        // userId query parameter.
        val url = api(session, "Shows", seriesId, "Seasons")
            .addQueryParameter("userId", session.userId)
            .addQueryParameter("Fields", ITEM_FIELDS)
            .build()
        get(session, url).items
    }

    /** Episodes of a series, optionally restricted to one [seasonId]. */
    public suspend fun getEpisodes(
        session: MediaBrowserSession,
        seriesId: String,
        seasonId: String? = null,
    ): AppResult<List<MediaBrowserItem>> = safeNetworkCall(ioDispatcher) {
        // An optional seasonId narrows the episode list; without it, the request is for the whole
        // series.
        val url = api(session, "Shows", seriesId, "Episodes")
            .addQueryParameter("userId", session.userId)
            .addQueryParameter("Fields", ITEM_FIELDS)
            .apply { if (seasonId != null) addQueryParameter("seasonId", seasonId) }
            .build()
        get(session, url).items
    }

    /** Live-TV channels (paged via Start/Limit). */
    public suspend fun getLiveTvChannels(
        session: MediaBrowserSession,
        startIndex: Int = 0,
        limit: Int = MAX_PAGE_SIZE,
    ): AppResult<MediaBrowserPage> = safeNetworkCall(ioDispatcher) {
        val url = api(session, "LiveTv", "Channels")
            .addQueryParameter("userId", session.userId)
            .addQueryParameter("StartIndex", startIndex.coerceAtLeast(0).toString())
            .addQueryParameter("Limit", limit.coerceIn(1, MAX_PAGE_SIZE).toString())
            .build()
        // Unlike getItems, a missing total falls back to only this page's size, so with startIndex
        // 500 and 20 channels the total becomes 20, not 520.
        val page = get(session, url)
        MediaBrowserPage(
            items = page.items,
            totalRecordCount = page.totalRecordCount ?: page.items.size,
            startIndex = page.startIndex ?: startIndex,
        )
    }

    /** A stream URL for an item. */
    public fun streamUrl(session: MediaBrowserSession, itemId: String): String =
        MediaBrowserUrls.stream(session, itemId)

    /** An item image URL. */
    public fun imageUrl(
        session: MediaBrowserSession,
        itemId: String,
        type: String = "Primary",
        tag: String? = null,
        maxWidth: Int? = null,
    ): String = MediaBrowserUrls.image(session, itemId, type, tag, maxWidth)

    /**
     * The server URL is normalized again on every call, and a builder is returned so callers can
     * still add query parameters before build().
     */
    private fun api(session: MediaBrowserSession, vararg segments: String): HttpUrl.Builder =
        ServerUrls.build(ServerUrls.normalize(session.serverUrl), *segments)

    /**
     * Every browse reply is decoded as MbItemsResponse, which gives all list endpoints one shared
     * response shape.
     */
    private suspend fun get(session: MediaBrowserSession, url: HttpUrl): MbItemsResponse =
        engine.getJson(url, MbItemsResponse.serializer(), MediaBrowserAuth.headers(session))

    public companion object {
        // DEFAULT_PAGE_SIZE is the default limit for getItems, while MAX_PAGE_SIZE is the upper
        // clamp for every limit and the default for live-TV channels.
        public const val DEFAULT_PAGE_SIZE: Int = 100
        public const val MAX_PAGE_SIZE: Int = 500

        // These extra fields are requested for items, seasons and episodes, but not for live-TV
        // channels.
        private const val ITEM_FIELDS =
            "Overview,Genres,ProductionYear,DateCreated,CommunityRating,RunTimeTicks,ProviderIds"
    }
}
