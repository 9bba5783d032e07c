package com.elredex.core.data.backup

import com.elredex.core.data.source.SourceUrlProtection
import com.elredex.core.database.dao.BackupDao
import com.elredex.core.database.entity.ProfileEntity
import com.elredex.core.database.entity.asEntity
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.SourceUrlSecrets
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.Profile
import javax.inject.Singleton

/**
 * Orchestrates backup export/import and applies backups to the database, secure storage
 * and preferences.
 */
@Singleton
class BackupManager(
    private val dao: BackupDao,
    private val secureStorage: SecureStorage,
    private val preferences: UserPreferencesRepository,
    /** Test seam: runs during a restore after the rows are written, before credentials/prefs. */
    private var afterRoomStep: suspend () -> Unit = {},
) {
    /**
     * Writes the rows first, then credentials, URL secrets and preferences. The credentials
     * of the previously stored sources are wiped before the new ones are written.
     *
     * Returns the mapping from backup source refs to the newly assigned source ids.
     */
    private suspend fun applyLocal(
        payload: BackupPayload,
        profiles: List<Profile>,
        restoring: Boolean,
    ): Map<Long, Long> {
        // Generation to be replaced; its credentials are wiped below.
        val oldGeneration = dao.allSources().map { it.id }

        // Clear the username from the configs; protect() separates the secret URLs from
        // the stored config.
        val sourceCreds = payload.sources.map {
            // protect() returns a pair: first is the config to store, second the separated secret
            // URLs, or null when there are none. The username is cleared before protection, so it
            // never reaches the stored row.
            SourceUrlProtection.protect(
                it.config.copy(username = null),
            )
        }

        // The returned ids are zipped by position with payload.sources and sourceCreds below, so
        // they must come back in input order.
        val ids = dao.replaceAll(
            sources = sourceCreds.map { it.first.asEntity() },
            profiles = profiles.map { ProfileEntity(it.id, it.name, it.isKids) },
        )

        // Runs only on restore, after the rows exist and before any credential is wiped or
        // written.
        if (restoring) afterRoomStep()

        // Old credentials first: even on an id collision, no stale token survives.
        oldGeneration.forEach { secureStorage.setCredentials(it, null) }

        // Example: refs [7, 9] with ids [12, 13] give {7→12, 9→13}. A duplicate ref keeps only its
        // last id.
        val oldToNew = payload.sources.map { it.ref }.zip(ids).toMap()

        payload.sources.zip(ids).forEach { (s, id) ->
            val creds = when {
                // Merge: assign unchanged. Restore: adapt the credentials to the new source id.
                !restoring -> s.credentials
                s.credentials == null -> null
                else -> s.credentials?.let { forNewSource(it, s, id) }
            }
            // Sources without credentials still write null here.
            secureStorage.setCredentials(id, creds)
        }

        // The URL secrets belong to the new ids; sources without secret URLs are skipped.
        sourceCreds.zip(ids).forEach { (protectedCredentials, id) ->
            val protectedUrls = protectedCredentials.second
            if (protectedUrls != null) {
                secureStorage.setSourceUrls(
                    id,
                    SourceUrlSecrets(protectedUrls.url, protectedUrls.epgUrl),
                )
            }
        }

        if (payload.secretsIncluded) applySecrets(payload)

        // Fall back to profile 1 if the active profile id is not among the restored profiles.
        val activeProfile = payload.preferences.activeProfileId.takeIf { id ->
            profiles.any { it.id == id }
        } ?: 1L

        // Preference fields not listed here keep their current values.
        preferences.update {
            it.copy(
                activeProfileId = activeProfile,
                decoderMode = payload.preferences.decoderMode,
                preferAc3Audio = payload.preferences.preferAc3Audio,
                mediaUrl = payload.preferences.mediaUrl,
                hypnotizerSeed = payload.preferences.hypnotizerSeed,
                // Merge never lowers an already completed onboarding.
                onboardingComplete = if (restoring) {
                    payload.preferences.onboardingComplete
                } else {
                    it.onboardingComplete || payload.preferences.onboardingComplete
                },
            )
        }
        return oldToNew
    }
}
