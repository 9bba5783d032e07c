package com.elredex.core.data.backup

import com.elredex.core.datastore.UserPreferences
import com.elredex.core.model.Profile
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Versioned envelope for export/restore: sources, categories, channels, favorites, profiles and
 * preferences. Every field has a default, so partial payloads still decode.
 */
@Serializable
data class BackupPayload(
    val schema: Int = SCHEMA,
    val createdAt: Long = 0L,
    val sources: List<BackupSource> = emptyList(),
    val categories: List<BackupCategory> = emptyList(),
    val channels: List<BackupChannel> = emptyList(),
    val favorites: List<BackupFavorite> = emptyList(),
    val profiles: List<Profile> = emptyList(),
    val preferences: UserPreferences = UserPreferences(),
) {
    /**
     * Favorites to persist. Uses the explicit [favorites] list when present; otherwise rebuilds
     * it from the per-channel `isFavorite`/`favoriteOrder` fields on [channels].
     */
    fun effectiveFavorites(): List<BackupFavorite> {
        // The explicit list wins outright, so channel isFavorite flags are ignored whenever any
        // favorite entry exists; an empty list falls back to the flags.
        if (favorites.isNotEmpty()) return favorites
        return channels
            .filter { it.isFavorite }
            .map {
                // Arguments are positional, so their order must match the BackupFavorite
                // constructor.
                BackupFavorite(
                    it.sourceRef,
                    it.remoteId,
                    // Fixed non-zero favoritedAt for rebuilt entries.
                    1L,
                    it.favoriteOrder,
                )
            }
    }

    /**
     * Masks every field so logging a payload never prints its sources or preferences.
     */
    override fun toString(): String = "BackupPayload(***)"

    companion object {
        const val SCHEMA = 1

        // Unknown fields are ignored; defaults are always written.
        val json: Json =
            Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
            }
    }
}
