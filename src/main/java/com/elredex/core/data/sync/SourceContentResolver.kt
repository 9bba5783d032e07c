/*
 * Implements ContentResolver by branching on each source's type. loadEpisodes reads the series row
 * and loads the full source through SecureStorage. It then gets a per-type session from
 * SourceSessions, fetches episodes with the matching client and mapper, and upserts them under the
 * local series id. resolvePlayback turns placeholder URLs into live ones through
 * StreamUrlResolver. It then picks the User-Agent and Referer from Stremio stream hints, stored
 * M3U headers, or source and preference defaults, using the companion helpers to recognise and
 * split Stremio stream endpoints.
 */
package com.elredex.core.data.sync

import com.elredex.core.common.AppResult
import com.elredex.core.common.url.SourceUrls
import com.elredex.core.database.dao.VodDao
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.ContentKind
import com.elredex.core.model.ContentResolver
import com.elredex.core.model.Episode
import com.elredex.core.model.ResolvedStream
import com.elredex.core.model.SourceType
import com.elredex.core.model.UserAgents
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.mediabrowser.MediaBrowserMapper
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.plex.PlexMapper
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.stremio.StremioMapper
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.network.xtream.XtreamMapper
import kotlinx.coroutines.flow.first
import java.net.URLDecoder
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Per-source-type content access: episode loading and just-in-time stream resolution.
 */
@Singleton
class SourceContentResolver @Inject constructor(
    private val sources: SourceRepository,
    private val vodDao: VodDao,
    private val sessions: SourceSessions,
    private val xtream: XtreamClient,
    private val plex: PlexClient,
    private val mediaBrowser: MediaBrowserClient,
    private val stremio: StremioClient,
    private val urlResolver: StreamUrlResolver,
    private val secureStorage: SecureStorage,
    private val preferences: UserPreferencesRepository,
) : ContentResolver {

    /** Fetch and persist the episodes of a series so they can be browsed. */
    override suspend fun loadEpisodes(seriesId: Long): Boolean {
        // A missing series row, a non-series kind, or an unknown source each end with false before
        // any network call.
        val series = vodDao.getById(seriesId) ?: return false
        if (series.kind != ContentKind.SERIES) return false
        val source = secureStorage.fullSource(sources.get(series.sourceId) ?: return false) ?: return false
        val episodes: List<Episode> = when (source.type) {
            // M3U needs no fetch, so it reports success without writing to the episode table.
            SourceType.M3U -> return true
            SourceType.XTREAM -> {
                val creds = sessions.xtream(source) ?: return false
                // Xtream needs a numeric remoteId, so a value that is not a number fails with
                // false instead of throwing.
                val info = xtream.getSeriesInfo(creds, series.remoteId.toLongOrNull() ?: return false)
                    .getOrNull() ?: return false
                XtreamMapper.toEpisodes(info, source.id, creds)
            }
            SourceType.PLEX -> {
                val server = sessions.plex(source) ?: return false
                // A failed request returns false, while single items the mapper cannot convert are
                // just dropped.
                plex.getAllEpisodes(server, series.remoteId).getOrNull()?.mapNotNull {
                    PlexMapper.toEpisode(it, source.id, server, series.remoteId)
                } ?: return false
            }
            SourceType.JELLYFIN, SourceType.EMBY -> {
                // Only an AppResult.Success session is used; any other result ends with false.
                val session = (sessions.mediaBrowser(source) as? AppResult.Success)?.data
                    ?: return false
                mediaBrowser.getEpisodes(session, series.remoteId).getOrNull()
                    ?.mapNotNull { MediaBrowserMapper.toEpisode(it, source.id, session, series.remoteId) }
                    ?: return false
            }
            SourceType.STREMIO -> {
                // Episodes are taken from the series meta object, fetched by `remoteId`.
                val meta = stremio.getMeta(sessions.stremioBase(source), "series", series.remoteId)
                    .getOrNull() ?: return false
                StremioMapper.toEpisodes(meta, source.id, sessions.stremioBase(source))
            }
        }
        // Every episode's seriesId is overwritten with the local row id, whatever the mapper set,
        // so the episodes attach to this series.
        vodDao.upsertEpisodes(
            episodes.map { it.copy(seriesId = seriesId).asEntity() }
        )
        return true
    }

    /** Resolve a placeholder to a live URL, or null if unresolvable. */
    override suspend fun resolveUrl(url: String): String? = urlResolver.resolveOrNull(url)

    /** Resolve a stream for playback: the URL, the effective User-Agent, and the Referer. */
    override suspend fun resolvePlayback(sourceId: Long, url: String): ResolvedStream? {
        val isPlaceholder = SourceUrls.isPlaceholder(url)
        val placeholder = if (isPlaceholder) url else null
        val streamUrl = if (isPlaceholder) {
            urlResolver.resolveOrNull(url) ?: return null
        } else {
            url
        }
        // A placeholder's own source id takes precedence over the argument; if parsing fails, the
        // argument is used.
        val effectiveSourceId = if (isPlaceholder) SourceUrls.parse(url)?.sourceId ?: sourceId else sourceId
        val defaults = preferences.preferences.first().defaultUserAgents
        // With no matching source, playback still goes ahead using only the default User-Agent and
        // no Referer.
        val source = sources.get(effectiveSourceId)?.let { secureStorage.fullSource(it) }
            ?: return ResolvedStream(url = streamUrl, userAgent = UserAgents.format(defaults), persistentUrl = placeholder)

        // Stremio stream endpoints are resolved to the first directly playable stream at playback time.
        if (source.type == SourceType.STREMIO && isStremioStreamEndpoint(streamUrl)) {
            // A malformed endpoint, a failed stream request, or no directly playable stream all
            // give null. Only the first playable stream in the list is used.
            val (base, type, id) = parseStremioStreamUrl(streamUrl) ?: return null
            val stream = stremio.getStreams(base, type, id).getOrNull()
                ?.firstOrNull { it.isDirectlyPlayable() } ?: return null
            val headers = stream.behaviorHints?.requestHeaders.orEmpty()
            // Header names are matched case-insensitively, and this result sets no persistentUrl.
            return ResolvedStream(
                url = stream.url!!,
                userAgent = headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
                    ?: UserAgents.format(defaults),
                referrer = headers.entries.firstOrNull { it.key.equals("Referer", true) }?.value,
            )
        }

        // M3U entries carry per-stream headers; look them up by the URL as stored (the placeholder
        // for an address whose credentials were lifted).
        val headers = if (source.type == SourceType.M3U) {
            // The lookup uses the URL as passed in, which may be the placeholder, not the resolved
            // address. Channel headers are tried before VOD headers.
            vodDao.channelHeadersByUrl(source.id, url) ?: vodDao.vodHeadersByUrl(source.id, url)
        } else null
        val ua = headers?.userAgent
        val sourceUa = source.userAgent
        // A per-stream User-Agent wins, and the source or default agents are used only when it
        // parses to an empty list.
        val effectiveUas = UserAgents.parse(ua).ifEmpty { UserAgents.effective(sourceUa, defaults) }
        return ResolvedStream(
            url = streamUrl,
            userAgent = UserAgents.format(effectiveUas),
            referrer = headers?.referrer,
            persistentUrl = placeholder,
        )
    }

    companion object {
        /** A Stremio stream resource endpoint (`.../stream/<type>/<id>.json`), as opposed to a real URL. */
        fun isStremioStreamEndpoint(url: String): Boolean =
            "/stream/" in url && url.substringBefore('?').endsWith(".json")

        /** Extract `(baseUrl, type, id)` from a Stremio stream endpoint; id is URL-decoded. */
        fun parseStremioStreamUrl(url: String): Triple<String, String, String>? {
            val marker = "/stream/"
            // Using the last occurrence lets the base URL itself contain "/stream/".
            val idx = url.lastIndexOf(marker)
            if (idx < 0) return null
            val base = url.substring(0, idx)
            val rest = url.substring(idx + marker.length).substringBefore('?').removeSuffix(".json")
            val type = rest.substringBefore('/', "")
            val id = rest.substringAfter('/', "")
            // A rest with no slash yields an empty type and id through the "" defaults, so the URL
            // is rejected.
            if (type.isEmpty() || id.isEmpty()) return null
            return Triple(base, type, URLDecoder.decode(id, "UTF-8"))
        }
    }
}
