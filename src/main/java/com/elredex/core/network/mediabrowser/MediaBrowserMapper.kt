package com.elredex.core.network.mediabrowser

import com.elredex.core.common.id.StableId
import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem
import com.elredex.core.network.json.ExternalIds
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Maps an Emby/Jellyfin server's Media Browser metadata into this
 * app's own domain rows. URL composition is left to
 * [com.elredex.core.network.mediabrowser.MediaBrowserUrls]; this
 * object only reads already-fetched metadata and never touches the
 * network. It maps one view, one item, one episode-shaped item, or
 * one live-channel item at a time.
 */
object MediaBrowserMapper {

    /**
     * Media Browser run times are in 100 ns ticks. For example, 54,000,000,000 ticks / 10,000,000
     * = 5400 s, and integer division drops any fractional second.
     */
    private const val TICKS_PER_SECOND = 10_000_000L

    /**
     * Maps one library view (`CollectionFolder`) to its [Category].
     * `collectionType` drives the kind: `movies` -> MOVIE, `tvshows` ->
     * SERIES, `livetv` -> LIVE; anything else (music, books, photos,
     * etc.) is filtered out (returns null) rather than mis-mapped to any
     * of the three content kinds this app actually plays.
     */
    fun toCategory(
        view: MediaBrowserItem,
        sourceId: Long,
        sortOrder: Int = 0,
    ): Category? {
        // Without a remote id no stable id can be derived, so the view is skipped.
        val remoteId = view.id ?: return null
        // The match is case-insensitive here, while the item type match in toVodItem is
        // exact-case.
        val kind = when (view.collectionType?.lowercase()) {
            "movies" -> ContentKind.MOVIE
            "tvshows" -> ContentKind.SERIES
            "livetv" -> ContentKind.LIVE
            else -> return null
        }
        return Category(
            id = categoryId(sourceId, kind, remoteId),
            sourceId = sourceId,
            remoteId = remoteId,
            name = view.name ?: remoteId,
            kind = kind,
            sortOrder = sortOrder,
        )
    }

    /**
     * Maps one `Movie` or `Series` item to its [VodItem]. Other item
     * types (Episode, Season, Audio, Photo, etc.) return null.
     * `categoryId` is derived from `parentViewId` when it is given and
     * left null otherwise.
     */
    fun toVodItem(
        item: MediaBrowserItem,
        sourceId: Long,
        session: MediaBrowserSession,
        /** Library view id this item was fetched from; used to derive its category id. */
        parentViewId: String? = null,
    ): VodItem? {
        // Items without an id are skipped for the same reason.
        val remoteId = item.id ?: return null
        val kind = when (item.type) {
            "Movie" -> ContentKind.MOVIE
            "Series" -> ContentKind.SERIES
            else -> return null
        }
        // The namespace differs per kind, so a movie and a series sharing one remoteId still get
        // distinct ids.
        val id = StableId.of(sourceId, if (kind == ContentKind.MOVIE) "movie" else "series", remoteId)
        // Provider ids are parsed twice, once for each of imdbId and tmdbId.
        return VodItem(
            id = id,
            sourceId = sourceId,
            categoryId = parentViewId?.let { categoryId(sourceId, kind, it) },
            remoteId = remoteId,
            kind = kind,
            title = item.name ?: remoteId,
            plot = item.overview,
            posterUrl = item.imageTags["Primary"]
                ?.let { MediaBrowserUrls.image(session, remoteId, "Primary", it) },
            backdropUrl = item.backdropImageTags.firstOrNull()
                ?.let { MediaBrowserUrls.image(session, remoteId, "Backdrop", it) },
            year = item.productionYear,
            rating = item.communityRating,
            genre = item.genres.joinToString(", ").takeIf { it.isNotEmpty() },
            durationSec = item.runTimeTicks?.let { it / TICKS_PER_SECOND },
            // Only movies get a stored stream URL; series play through their episodes.
            streamUrl = if (kind == ContentKind.MOVIE) MediaBrowserUrls.storedStream(sourceId, remoteId) else null,
            containerExtension = item.container,
            addedAt = parseDateMs(item.dateCreated) ?: 0L,
            imdbId = ExternalIds.fromProviderIds(item.providerIds).imdb,
            tmdbId = ExternalIds.fromProviderIds(item.providerIds).tmdb,
        )
    }

    /**
     * Maps one `Episode`-shaped item to an [Episode]. `seriesId` and
     * `seasonNumber` come from the episode item itself; a null
     * `item.seriesId` falls back to `seriesRemoteId`. Returns null if the
     * series ID cannot be determined at all.
     */
    fun toEpisode(
        item: MediaBrowserItem,
        sourceId: Long,
        session: MediaBrowserSession,
        seriesRemoteId: String? = null,
    ): Episode? {
        val remoteId = item.id ?: return null
        // The item's own seriesId takes precedence over the caller's seriesRemoteId.
        val seriesId = item.seriesId ?: seriesRemoteId ?: return null
        // A missing index becomes 0, so an unnamed episode is titled "Episode 0".
        val episodeNumber = item.indexNumber ?: 0
        return Episode(
            id = StableId.of(sourceId, "episode", remoteId),
            seriesId = StableId.of(sourceId, "series", seriesId),
            sourceId = sourceId,
            remoteId = remoteId,
            season = item.parentIndexNumber ?: 0,
            episode = episodeNumber,
            title = item.name ?: "Episode $episodeNumber",
            plot = item.overview,
            streamUrl = MediaBrowserUrls.storedStream(sourceId, remoteId),
            durationSec = item.runTimeTicks?.let { it / TICKS_PER_SECOND },
            thumbnailUrl = item.imageTags["Primary"]
                ?.let { MediaBrowserUrls.image(session, remoteId, "Primary", it) },
            imdbId = ExternalIds.fromProviderIds(item.providerIds).imdb,
            tmdbId = ExternalIds.fromProviderIds(item.providerIds).tmdb,
        )
    }

    /**
     * Maps one live-TV channel item (`LiveTvChannel`) to a [Channel].
     * The channel number is taken from `channelNumber` or `number`; a
     * dotted number such as "5.1" falls back to its integer part.
     */
    fun toChannel(
        item: MediaBrowserItem,
        sourceId: Long,
        session: MediaBrowserSession,
        sortOrder: Int = 0,
    ): Channel? {
        val remoteId = item.id ?: return null
        // channelNumber wins over number when both are present.
        val rawNumber = item.channelNumber ?: item.number
        // Trimming lets " 7 " parse as 7. For the number below, "5.1" gives 5 via its integer
        // part, while blank or non-numeric text gives null.
        val channelNumber = rawNumber?.trim()
        return Channel(
            id = StableId.of(sourceId, "live", remoteId),
            sourceId = sourceId,
            remoteId = remoteId,
            name = item.name ?: remoteId,
            number = channelNumber?.let { it.toIntOrNull() ?: it.substringBefore('.').toIntOrNull() },
            logoUrl = item.imageTags["Primary"]
                ?.let { MediaBrowserUrls.image(session, remoteId, "Primary", it) },
            streamUrl = MediaBrowserUrls.storedStream(sourceId, remoteId),
            sortOrder = sortOrder,
        )
    }

    /**
     * Parses an ISO-8601 date string to epoch millis, trying
     * java.time.OffsetDateTime.parse first and falling back to
     * Instant.parse; null on blank or unparseable input.
     */
    internal fun parseDateMs(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        // Input with no offset or 'Z' fails both parsers and gives null, which toVodItem stores as
        // addedAt 0.
        return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
    }

    /**
     * The kind is part of the namespace, so one view id yields different category ids per kind.
     * toCategory and toVodItem both derive through here, which keeps an item's categoryId equal to
     * its view's Category id.
     */
    private fun categoryId(sourceId: Long, kind: ContentKind, remoteId: String): Long =
        StableId.of(sourceId, "cat-${kind.name.lowercase()}", remoteId)
}
