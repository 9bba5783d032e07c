/*
 * Turns Xtream category, live, VOD, series and episode DTOs into domain models, deriving each Long
 * id through StableId from the source id, a kind label and the remote id. Every single-item mapper
 * returns null when the DTO lacks its remote id, which lets callers drop such rows with
 * mapNotNull, as toEpisodes does. Channels and VOD items rebuild their category id through
 * categoryId with the matching kind, so they reference the same id that toCategory gives that
 * category. Stream URLs come from SourceUrls.xtream using the source id, a path kind, the remote
 * id and an extension.
 */
package com.elredex.core.network.xtream

import com.elredex.core.common.id.StableId
import com.elredex.core.common.url.SourceUrls
import com.elredex.core.model.CatchupType
import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem
import com.elredex.core.network.json.ExternalIds
import com.elredex.core.network.json.MetaText

/**
 * Maps Xtream DTOs into domain models.
 */
object XtreamMapper {

    // Namespaces keep category ids unique across kinds within one source.
    fun categoryKey(kind: ContentKind) = when (kind) {
        // Each prefix differs from the "live", "movie" and "series" labels used for item ids, so a
        // category id and an item id never share a namespace label.
        ContentKind.LIVE -> "cat-live"
        ContentKind.MOVIE -> "cat-movie"
        ContentKind.SERIES -> "cat-series"
    }

    /** Stable Long id for a category, from its source-namespaced Xtream id. */
    fun categoryId(sourceId: Long, kind: ContentKind, remoteId: String): Long =
        StableId.of(sourceId, categoryKey(kind), remoteId)

    /** Stable Long id for a live channel. */
    fun channelId(sourceId: Long, streamId: Long): Long =
        StableId.of(sourceId, "live", streamId)

    /** Stable Long id for a movie. */
    fun movieId(sourceId: Long, streamId: Long): Long =
        StableId.of(sourceId, "movie", streamId)

    /** Stable Long id for a series. */
    fun seriesId(sourceId: Long, seriesId: Long): Long =
        StableId.of(sourceId, "series", seriesId)

    /** Stable Long id for an episode. */
    fun episodeId(sourceId: Long, episodeId: String): Long =
        StableId.of(sourceId, "episode", episodeId)

    /**
     * The display name falls back to the remote id, so a category with id "12" and no name is
     * shown as "12".
     */
    fun toCategory(dto: XtreamCategory, sourceId: Long, kind: ContentKind, sortOrder: Int = 0): Category? {
        val remoteId = dto.categoryId ?: return null
        return Category(
            id = categoryId(sourceId, kind, remoteId),
            sourceId = sourceId,
            remoteId = remoteId,
            name = dto.categoryName ?: remoteId,
            kind = kind,
            sortOrder = sortOrder,
        )
    }

    /**
     * Catchup applies only when tvArchive is exactly 1. For example, tvArchive 1 with duration 7
     * gives XTREAM and 7 days, and a duration of -2 or null gives 0 days. Any other tvArchive
     * value, including null, gives NONE and 0 days.
     */
    fun toChannel(
        dto: XtreamLiveStream,
        sourceId: Long,
        credentials: XtreamCredentials,
        sortOrder: Int = 0,
    ): Channel? {
        val streamId = dto.streamId ?: return null
        val hasArchive = dto.tvArchive == 1
        return Channel(
            id = channelId(sourceId, streamId),
            sourceId = sourceId,
            categoryId = dto.categoryId?.let { categoryId(sourceId, ContentKind.LIVE, it) },
            remoteId = streamId.toString(),
            name = dto.name ?: streamId.toString(),
            number = dto.num,
            logoUrl = dto.streamIcon,
            streamUrl = SourceUrls.xtream(sourceId, "live", streamId, "ts"),
            epgChannelId = dto.epgChannelId,
            catchupType = if (hasArchive) CatchupType.XTREAM else CatchupType.NONE,
            catchupDays = if (hasArchive) (dto.tvArchiveDuration ?: 0).coerceAtLeast(0) else 0,
            sortOrder = sortOrder,
        )
    }

    /**
     * The year is read from the year field first and then parsed from the name if that yields
     * nothing. addedAt multiplies the Xtream seconds value by 1000, so added 1500 becomes 1500000
     * ms, and a missing value becomes 0. The extension defaults to "mp4" and is used in both the
     * URL and containerExtension.
     */
    fun toMovie(dto: XtreamVodStream, sourceId: Long, credentials: XtreamCredentials): VodItem? {
        val streamId = dto.streamId ?: return null
        val ext = dto.containerExtension ?: "mp4"
        return VodItem(
            id = movieId(sourceId, streamId),
            sourceId = sourceId,
            categoryId = dto.categoryId?.let { categoryId(sourceId, ContentKind.MOVIE, it) },
            remoteId = streamId.toString(),
            kind = ContentKind.MOVIE,
            title = dto.name ?: streamId.toString(),
            plot = dto.plot,
            posterUrl = dto.streamIcon,
            year = MetaText.year(dto.year) ?: MetaText.year(dto.name),
            rating = dto.rating,
            genre = dto.genre,
            streamUrl = SourceUrls.xtream(sourceId, "movie", streamId, ext),
            containerExtension = ext,
            addedAt = (dto.added ?: 0L) * 1000L,
            tmdbId = ExternalIds.tmdbOrNull(dto.tmdb ?: dto.tmdbIdAlt),
        )
    }

    /**
     * Only the first backdrop path is kept, and it is null when the list is empty. lastModified is
     * converted from seconds to milliseconds and is 0 when missing. The tmdb field takes
     * precedence over tmdbIdAlt.
     */
    fun toSeries(dto: XtreamSeries, sourceId: Long): VodItem? {
        val remoteSeriesId = dto.seriesId ?: return null
        return VodItem(
            id = seriesId(sourceId, remoteSeriesId),
            sourceId = sourceId,
            categoryId = dto.categoryId?.let { categoryId(sourceId, ContentKind.SERIES, it) },
            remoteId = remoteSeriesId.toString(),
            kind = ContentKind.SERIES,
            title = dto.name ?: remoteSeriesId.toString(),
            plot = dto.plot,
            posterUrl = dto.cover,
            backdropUrl = dto.backdropPath.firstOrNull(),
            year = MetaText.year(dto.release),
            rating = dto.rating,
            genre = dto.genre,
            durationSec = MetaText.runtimeSeconds(dto.episodeRunTime),
            addedAt = (dto.lastModified ?: 0L) * 1000L,
            tmdbId = ExternalIds.tmdbOrNull(dto.tmdb ?: dto.tmdbIdAlt),
        )
    }

    /**
     * Episodes without an id are skipped. Every episode is tied to info.seriesId, so its seriesId
     * matches the id that toSeries gives the same remote series.
     */
    fun toEpisodes(info: XtreamSeriesInfo, sourceId: Long, credentials: XtreamCredentials): List<Episode> =
        info.episodes.mapNotNull { toEpisode(it, info.seriesId, sourceId, credentials) }

    /**
     * Missing season or episode numbers become 0. A missing title is built from the episode
     * number, so episodeNum 3 gives "Episode 3", and a null episodeNum gives "Episode 0". The id
     * stays a String here, unlike the Long stream ids used by movies and channels.
     */
    fun toEpisode(dto: XtreamEpisode, remoteSeriesId: Long, sourceId: Long, credentials: XtreamCredentials): Episode? {
        val episodeIdStr = dto.id ?: return null
        val ext = dto.containerExtension ?: "mp4"
        return Episode(
            id = episodeId(sourceId, episodeIdStr),
            seriesId = seriesId(sourceId, remoteSeriesId),
            sourceId = sourceId,
            remoteId = episodeIdStr,
            season = dto.season ?: 0,
            episode = dto.episodeNum ?: 0,
            title = dto.title ?: "Episode ${dto.episodeNum ?: 0}",
            plot = dto.plot,
            streamUrl = SourceUrls.xtream(sourceId, "series", episodeIdStr, ext),
            durationSec = dto.durationSecs,
            thumbnailUrl = dto.image,
        )
    }
}
