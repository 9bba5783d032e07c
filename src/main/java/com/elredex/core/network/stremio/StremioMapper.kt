/*
 * Converts Stremio catalog descriptors and metas into Category, VodItem and Episode records, and
 * returns null or skips an entry whose id or type is missing or unsupported. Each id is derived
 * through StableId.of from the source id, a kind-specific tag and a remote id. The shared
 * categoryId helper makes a VodItem's categoryId equal the id that toCategory gives the same
 * catalog. Stream URLs are built with StremioUrls.resource against the given base URL.
 */
package com.elredex.core.network.stremio

import com.elredex.core.common.id.StableId
import com.elredex.core.model.Category
import com.elredex.core.model.ContentKind
import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem
import com.elredex.core.network.json.ExternalIds
import com.elredex.core.network.json.MetaText

/**
 * Pure mapping from Stremio wire DTOs to the neutral domain types. Every id is a function of
 * the source plus remote identity only.
 */
object StremioMapper {

    /**
     * Only "movie" and "series" map to a kind; any other string, or null, gives null, and the
     * mapping methods below then drop the entry.
     */
    fun kindOf(type: String?): ContentKind? = when (type) {
        "movie" -> ContentKind.MOVIE
        "series" -> ContentKind.SERIES
        else -> null
    }

    /**
     * Returns null when the catalog has no id or an unsupported type; the name falls back to the
     * remote id.
     */
    fun toCategory(catalog: StremioCatalogDescriptor, sourceId: Long, sortOrder: Int = 0): Category? {
        val remoteId = catalog.id ?: return null
        val kind = kindOf(catalog.type) ?: return null
        // Namespace the remote category id with its content type so a `movie` and a `series`
        // catalog that reuse the same id stay distinct.
        val fullId = "${catalog.type}/$remoteId"
        return Category(
            id = categoryId(sourceId, kind, fullId),
            sourceId = sourceId, kind = kind,
            remoteId = fullId, name = catalog.name ?: remoteId,
            sortOrder = sortOrder,
        )
    }

    fun toVodItem(
        meta: StremioMeta,
        sourceId: Long,
        baseUrl: String,
        catalog: StremioCatalogDescriptor? = null,
    ): VodItem? {
        val remoteId = meta.id ?: return null
        // The meta's own type wins over the catalog's, e.g. a null meta type with catalog type
        // "series" maps as a series.
        val type = meta.type ?: catalog?.type ?: return null
        val kind = kindOf(type) ?: return null
        // The "series" tag matches the one toEpisodes uses for seriesId, so episodes point at this
        // item's id when both come from the same meta id.
        val streamType = if (kind == ContentKind.MOVIE) "movie" else "series"
        // A catalog with id "top" and type "movie" gives categoryId(sourceId, MOVIE, "movie/top"),
        // the same value toCategory produces for it.
        val primaryCategoryId = catalog?.id?.let { categoryId(sourceId, kind, "${catalog.type}/$it") }
        // Year tries releaseInfo, then released; an empty genre list becomes null rather than an
        // empty string.
        return VodItem(
            id = StableId.of(sourceId, streamType, remoteId),
            sourceId = sourceId,
            categoryId = primaryCategoryId,
            remoteId = remoteId,
            kind = kind,
            title = meta.name ?: remoteId,
            plot = meta.description,
            posterUrl = meta.poster,
            backdropUrl = meta.background,
            year = MetaText.year(meta.releaseInfo) ?: MetaText.year(meta.released),
            rating = meta.imdbRating,
            genre = meta.genres.joinToString(", ").ifEmpty { null },
            durationSec = MetaText.runtimeSeconds(meta.runtime),
            // Only a movie gets a stream URL of its own; a series plays through its episodes'
            // stream URLs instead.
            streamUrl = if (kind == ContentKind.MOVIE) StremioUrls.resource(baseUrl, "stream", type, remoteId) else null,
            imdbId = ExternalIds.fromStremioId(remoteId).imdb,
            tmdbId = ExternalIds.fromStremioId(remoteId).tmdb,
        )
    }

    fun toEpisodes(meta: StremioMeta, sourceId: Long, baseUrl: String): List<Episode> {
        // Without a series id no episode can be linked, so nothing is returned.
        val seriesId = meta.id ?: return emptyList()
        // Falls back to "series" as the type segment of each episode's stream URL.
        val type = meta.type ?: "series"
        // Sorting by season and then episode puts S1E10 before S2E1 whatever the input order.
        return meta.videos.mapNotNull { video ->
            val videoId = video.id ?: return@mapNotNull null
            val season = video.season ?: return@mapNotNull null
            // Prefers episode over number; a video that lacks an id, a season or both numbers is
            // dropped.
            val number = video.episode ?: video.number ?: return@mapNotNull null
            Episode(
                id = StableId.of(sourceId, "episode", videoId),
                seriesId = StableId.of(sourceId, "series", seriesId),
                sourceId = sourceId,
                remoteId = videoId,
                season = season,
                episode = number,
                title = video.title ?: video.name ?: "Episode $number",
                plot = video.overview ?: video.description,
                streamUrl = StremioUrls.resource(baseUrl, "stream", type, videoId),
                thumbnailUrl = video.thumbnail,
            )
        }.sortedWith(compareBy({ it.season }, { it.episode }))
    }

    /**
     * The separate tags give a movie catalog and a series catalog with the same remote id
     * different ids.
     */
    private fun categoryId(sourceId: Long, kind: ContentKind, remoteId: String): Long =
        StableId.of(sourceId, if (kind == ContentKind.MOVIE) "cat-movie" else "cat-series", remoteId)
}
