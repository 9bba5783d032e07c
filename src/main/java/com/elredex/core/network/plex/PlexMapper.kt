package com.elredex.core.network.plex

import com.elredex.core.common.id.StableId
import com.elredex.core.model.Category
import com.elredex.core.model.ContentKind
import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem

/**
 * Maps domain models ([Category] / [VodItem] / [Episode]) from Plex metadata.
 *
 * Library sections become categories (typed movie → MOVIE, show → SERIES;
 * other section types yield null). Items become the VOD catalog. Stream and
 * image URLs are produced in their storable form via [PlexUrls].
 *
 * Ids: movies use `(sourceId, "movie", ratingKey)`; series use
 * `(sourceId, "series", ratingKey)` on the show's ratingKey; episodes use
 * `(sourceId, "episode", episodeRatingKey)`; categories use
 * `(sourceId, "cat-<kind>", sectionKey)`.
 *
 * All functions are pure.
 */
object PlexMapper {

    /** Library section type → content kind, or null if not surfaced (e.g. music). */
    fun kindOf(type: String?): ContentKind? = when (type) {
        "movie" -> ContentKind.MOVIE
        "show" -> ContentKind.SERIES
        else -> null
    }

    fun toCategory(section: PlexDirectory, sourceId: Long, sortOrder: Int = 0): Category? {
        // A section lacking a key, or of a type kindOf rejects, yields no category.
        val sectionKey = section.key ?: return null
        val kind = kindOf(section.type) ?: return null
        return Category(
            id = categoryId(sourceId, kind, sectionKey),
            sourceId = sourceId,
            remoteId = sectionKey,
            name = section.title ?: sectionKey,
            kind = kind,
            sortOrder = sortOrder,
        )
    }

    /**
     * Maps a movie or show from a section listing. The returned [VodItem]'s
     * id uses "movie" for movies and "series" for shows; only movies get a
     * stream URL.
     */
    fun toVodItem(
        meta: PlexMetadata,
        sourceId: Long,
        server: PlexServer,
        sectionKey: String? = null,
    ): VodItem? {
        val externalId = meta.ratingKey ?: return null
        val kind = kindOf(meta.type) ?: return null
        // Only the first part is used. Shows still get its container but never a stream URL.
        val part = meta.firstPart
        // Plex times are scaled here. For example, duration 5400500 ms becomes 5400 s, with the
        // remainder dropped. addedAt 1700000000 s becomes 1700000000000 ms, and a missing addedAt
        // becomes 0. An empty genre list gives null, not "".
        return VodItem(
            id = StableId.of(sourceId, if (kind == ContentKind.MOVIE) "movie" else "series", externalId),
            sourceId = sourceId,
            categoryId = sectionKey?.let { categoryId(sourceId, kind, it) },
            remoteId = externalId,
            kind = kind,
            title = meta.title ?: externalId,
            plot = meta.summary,
            posterUrl = PlexUrls.storedImageUrl(sourceId, meta.thumb),
            backdropUrl = PlexUrls.storedImageUrl(sourceId, meta.art),
            year = meta.year,
            rating = meta.rating ?: meta.audienceRating,
            genre = meta.genres.mapNotNull { it.tag }.joinToString(", ").ifEmpty { null },
            durationSec = meta.duration?.let { ms -> ms / 1000 },
            streamUrl = if (kind == ContentKind.MOVIE) part?.key?.let { PlexUrls.storedStreamUrl(sourceId, it) } else null,
            containerExtension = part?.container,
            addedAt = (meta.addedAt ?: 0L) * 1000L,
            imdbId = meta.externalIds.imdb,
            tmdbId = meta.externalIds.tmdb,
        )
    }

    /**
     * Maps an episode. Pass the parent [showRatingKey] for use when
     * `meta.grandparentRatingKey` is absent. Non-episode metadata, or an
     * episode without a playable part, returns null.
     */
    fun toEpisode(
        meta: PlexMetadata,
        sourceId: Long,
        server: PlexServer,
        showRatingKey: String? = null,
    ): Episode? {
        // A null type is accepted as an episode. Only an explicit non-episode type is rejected.
        if (meta.type != null && meta.type != "episode") return null
        val episodeKey = meta.ratingKey ?: return null
        // The item's own grandparentRatingKey wins over the caller's showRatingKey. Either way the
        // "series" id matches the id toVodItem gives the show, which links the episode to its
        // series.
        val seriesKey = meta.grandparentRatingKey ?: showRatingKey ?: return null
        val partKey = meta.firstPart?.key ?: return null
        // A missing season or episode number becomes 0. With no title and no index, the title is
        // "Episode 0".
        return Episode(
            id = StableId.of(sourceId, "episode", episodeKey),
            seriesId = StableId.of(sourceId, "series", seriesKey),
            sourceId = sourceId,
            remoteId = episodeKey,
            season = meta.parentIndex ?: 0,
            episode = meta.index ?: 0,
            title = meta.title ?: "Episode ${meta.index ?: 0}",
            plot = meta.summary,
            streamUrl = PlexUrls.storedStreamUrl(sourceId, partKey),
            durationSec = meta.duration?.let { ms -> ms / 1000 },
            thumbnailUrl = PlexUrls.storedImageUrl(sourceId, meta.thumb),
            imdbId = meta.externalIds.imdb,
            tmdbId = meta.externalIds.tmdb,
        )
    }

    /**
     * This must give the same id for toCategory and toVodItem's categoryId, so items land in their
     * section's category. Any kind other than MOVIE maps to "cat-series".
     */
    private fun categoryId(sourceId: Long, kind: ContentKind, sectionKey: String): Long =
        StableId.of(sourceId, if (kind == ContentKind.MOVIE) "cat-movie" else "cat-series", sectionKey)
}
