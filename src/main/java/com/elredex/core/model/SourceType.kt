package com.elredex.core.model

import kotlinx.serialization.Serializable

/**
 * The supported source kinds and their capabilities.
 * Plex and Stremio are VOD-only ([supportsLive] = false).
 */
@Serializable
enum class SourceType(
    /** Whether this backend can supply live-TV tiles. */
    val supportsLive: Boolean,
    /** Whether this backend can supply VOD (movies/series) tiles. */
    val supportsVod: Boolean,
) {
    /**
     * Serialized by entry name, so renaming an entry breaks previously stored values. Every entry
     * sets supportsVod to true.
     */
    M3U(supportsLive = true, supportsVod = true),
    XTREAM(supportsLive = true, supportsVod = true),
    PLEX(supportsLive = false, supportsVod = true),
    JELLYFIN(supportsLive = true, supportsVod = true),
    EMBY(supportsLive = true, supportsVod = true),
    STREMIO(supportsLive = false, supportsVod = true),
}
