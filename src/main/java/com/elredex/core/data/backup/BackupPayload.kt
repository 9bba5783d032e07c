package com.elredex.core.data.backup

import com.elredex.core.datastore.UserPreferences
import com.elredex.core.datastore.crypto.PinHash
import com.elredex.core.model.Profile
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The backup envelope.
 *
 * Every field has a default and [json] ignores unknown keys, so a payload that
 * lacks some fields still decodes, with those fields falling back to their defaults.
 */
@Serializable
data class BackupPayload(
    val schema: Int = SCHEMA,
    val createdAt: Long = 0,
    val sources: List<BackupSource> = emptyList(),
    val categories: List<BackupCategory> = emptyList(),
    val channels: List<BackupChannel> = emptyList(),
    val favorites: List<BackupFavorite> = emptyList(),
    val profiles: List<Profile> = emptyList(),
    val preferences: UserPreferences = UserPreferences(),
    val secretsIncluded: Boolean = false,
    val parentalPin: PinHash? = null,
    val openSubtitles: BackupOpenSubtitles? = null,
    val trakt: BackupTrakt? = null,
    val watchProgress: List<BackupWatchProgress> = emptyList(),
) {
    // Keeps credentials and the PIN hash out of any incidental toString / string template.
    override fun toString(): String = "BackupPayload(***)"

    /**
     * Favorite rows. When [favorites] is empty, they are derived from the channel
     * rows flagged as favorite, keeping each channel's favorite order.
     */
    fun effectiveFavorites(): List<BackupFavorite> =
        if (favorites.isEmpty()) channels.filter { it.isFavorite }
            .map { BackupFavorite(it.sourceRef, it.remoteId, Profile.DEFAULT_ID, it.favoriteOrder) }
        else favorites

    companion object {
        /**
         * Default for schema, so a decoded payload that has no schema key also reports this value.
         */
        const val SCHEMA = 1
        val json = Json {
            // Lets payloads carrying keys this class doesn't know still decode.
            ignoreUnknownKeys = true
            // Without this, fields still at their defaults, including schema, secretsIncluded =
            // false and null secrets, would be left out of the written backup.
            encodeDefaults = true
        }
    }
}
