package com.elredex.core.data.backup

import com.elredex.core.common.time.Clock
import com.elredex.core.database.dao.BackupDao
import com.elredex.core.database.entity.asModel
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class BackupManager @Inject constructor(
    private val dao: BackupDao,
    private val secureStorage: SecureStorage,
    private val preferences: UserPreferencesRepository,
    private val clock: Clock,
) {

    /** Gathers everything a backup carries into one payload. */
    private suspend fun buildPayload(): BackupPayload {
        val sources = dao.allSources()
        // The export time is taken once the sources are loaded, before anything else is read.
        val nowMs = clock.nowMs()
        // Each source is expanded with its stored config and credentials, one secure-storage read
        // per source.
        val sourceBackups = sources.map { source ->
            val full = secureStorage.fullSource(source.asModel())
            BackupSource(
                id = source.id,
                config = full,
                credentials = secureStorage.credentials(source.id),
            )
        }
        // Only categories with customizations are exported, so untouched categories add nothing to
        // the payload.
        val categories = dao.customizedCategories().map {
            BackupCategory(
                sourceId = it.sourceId,
                kind = it.kind.name,
                remoteId = it.remoteId,
                customName = it.customName,
                customSortOrder = it.customSortOrder,
                isHidden = it.isHidden,
                isLocked = it.isLocked,
            )
        }
        // Channel entries carry only the hidden flag; favorite membership and its order travel in
        // the favorites list below.
        val channels = dao.flaggedChannels().map {
            BackupChannel(
                sourceId = it.sourceId,
                remoteId = it.remoteId,
                isFavorite = false,
                sortOrder = 0,
                isHidden = it.isHidden,
            )
        }
        val favorites = dao.allFavorites().map {
            BackupFavorite(sourceId = it.sourceId, remoteId = it.remoteId, profileId = it.profileId, sortOrder = it.sortOrder)
        }
        val profiles = dao.allProfiles().map { it.asModel() }

        // The exported preferences always carry this flag reset.
        val prefs = preferences.preferences.first().copy(parentalUnlocked = false)
        val pinHash = secureStorage.parentalPinHash()
        // An all-null triple means nothing is configured, so the backup gets no subtitle entry at
        // all rather than an empty one.
        val openSubtitles = secureStorage.openSubtitlesConfig().let { (key, user, pass) ->
            if (key == null && user == null && pass == null) null else BackupOpenSubtitles(key, user, pass)
        }
        // A backup carries Trakt settings only when a client is stored, and an empty client secret
        // is written as null.
        val trakt = secureStorage.traktClient()?.let { (clientId, clientSecret) ->
            BackupTrakt(
                clientId = clientId,
                clientSecret = clientSecret.takeIf { it.isNotEmpty() },
                tokens = secureStorage.traktTokens(),
            )
        }
        return BackupPayload(
            exportedAtMs = nowMs,
            sources = sourceBackups,
            categories = categories,
            channels = channels,
            favorites = favorites,
            profiles = profiles,
            preferences = prefs,
            parentalPinSet = true,
            parentalPinHash = pinHash,
            openSubtitles = openSubtitles,
            trakt = trakt,
            watchProgress = exportProgress(),
        )
    }

}
