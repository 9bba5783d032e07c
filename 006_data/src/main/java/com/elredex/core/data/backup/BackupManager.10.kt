package com.elredex.core.data.backup

import com.elredex.core.data.sync.SourceSessions
import com.elredex.core.datastore.UserPreferences
import com.elredex.core.model.Profile
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.SourceType
import javax.inject.Singleton

@Singleton
class BackupManager {
    // Drops duplicate and non-positive ids, and makes sure a default profile exists.
    private fun normalizedProfiles(incoming: List<Profile>): List<Profile> {
        // distinctBy runs before the filter, so the first entry per id wins; ids [3, 3, 0] yield a
        // single profile 3, and empty input yields an empty list here.
        val cleaned = incoming.distinctBy { it.id }.filter { it.id > 0L }
        // The generated default goes first, so with no incoming default the result starts with
        // profile 1.
        return if (cleaned.any { it.isDefault }) cleaned
        else listOf(Profile(id = 1L, name = "Default")) + cleaned
    }

    private fun SourceCredentials.forNewSource(source: BackupSource, newId: Long): SourceCredentials =
        when (source.config.type) {
            // The device id is derived from the config carrying newId, not the backed-up id.
            SourceType.PLEX -> copy(
                deviceUuid = SourceSessions.deviceId(
                    source.config.copy(
                        id = newId,
                    ),
                ),
            )
            // Only the password carries over; the other credential fields start empty.
            SourceType.JELLYFIN, SourceType.EMBY -> SourceCredentials(password = password)
            else -> this
        }

    /**
     * Only the restore flag changes; every other field is kept.
     */
    private fun restorePreferences(preferences: UserPreferences): UserPreferences = preferences.copy(
        restoreInProgress = true,
    )

    // Takes the backed-up preferences wholesale; the current ones are not used.
    private fun applyLocalPreferences(
        payload: BackupPayload,
        active: Long,
        restoring: Boolean,
        current: UserPreferences,
    ): UserPreferences = payload.preferences.copy(
        activeProfileId = active,
        restoreInProgress = restoring,
    )

    // Maps the active source through refToNew; an unmapped one becomes 0.
    private fun rollbackPreferences(
        refToNew: Map<Long, Long>,
        previous: UserPreferences,
    ): UserPreferences = previous.copy(
        activeSourceId = refToNew[previous.activeSourceId] ?: 0L,
        restoreInProgress = false,
    )
}
