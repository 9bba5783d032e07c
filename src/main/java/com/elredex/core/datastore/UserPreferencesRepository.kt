/*
 * Wraps one DataStore of UserPreferences, exposing read-only flows of the whole object and of
 * single fields, and suspend setters that each route their change through updateData. The derived
 * flows use distinctUntilChanged, so collectors see a new value only when that field changes, not
 * on every write elsewhere.
 */
package com.elredex.core.datastore

import androidx.datastore.core.DataStore
import com.elredex.core.model.PlayerSettings
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Singleton
class UserPreferencesRepository @Inject constructor(
    private val store: DataStore<UserPreferences>,
) {
    val preferences: Flow<UserPreferences> = store.data

    val playerSettings: Flow<PlayerSettings> = store.data.map { it.player }.distinctUntilChanged()

    suspend fun update(transform: (UserPreferences) -> UserPreferences) {
        // updateData runs the transform atomically on the latest stored value, and an exception
        // thrown by the transform leaves the store unchanged.
        store.updateData { transform(it) }
    }

    suspend fun updatePlayer(transform: (PlayerSettings) -> PlayerSettings) {
        store.updateData { updatePlayerTransform(it, transform) }
    }

    val activeProfileId: Flow<Long> = store.data.map { it.activeProfileId }.distinctUntilChanged()

    // A stored id of 0 (or below) means no active source.
    val activeSourceId: Flow<Long?> = store.data
        .map { it.activeSourceId.takeIf { id -> id > 0 } }
        .distinctUntilChanged()

    suspend fun setActiveSourceId(id: Long?) {
        store.updateData { setActiveSourceIdTransform(it, id) }
    }

    suspend fun setActiveProfile(id: Long) {
        store.updateData { setActiveProfileTransform(it, id) }
    }

    suspend fun setAudioDelay(delayMs: Int) = updatePlayer { it.withAudioDelay(delayMs) }

    suspend fun addSearchQuery(query: String) {
        val trimmed = query.trim()
        // A query shorter than two characters after trimming, such as " a ", returns without
        // writing to the store.
        if (trimmed.length < 2) return
        store.updateData { addSearchQueryTransform(it, trimmed) }
    }

    suspend fun clearSearchHistory() = store.updateData(::clearSearchHistoryTransform)
}
