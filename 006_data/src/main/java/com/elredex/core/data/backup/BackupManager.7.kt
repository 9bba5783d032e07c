package com.elredex.core.data.backup

import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BackupManager @Inject constructor(
    private val secureStorage: SecureStorage,
    private val preferences: UserPreferencesRepository,
    private val resync: SourceResync,
    private val snapshots: RestoreSnapshotStore,
) {

    private suspend fun applySecrets(payload: BackupPayload) {
        secureStorage.setParentalPinHash(payload.parentalPin)
        secureStorage.setOpenSubtitles(
            apiKey = payload.openSubtitles?.apiKey,
            username = payload.openSubtitles?.username,
            password = payload.openSubtitles?.password,
        )
        secureStorage.setTraktClient(
            clientId = payload.trakt?.clientId,
            clientSecret = payload.trakt?.clientSecret,
        )
        // Trakt tokens are only restored when the backup also carries a client id.
        secureStorage.setTraktTokens(if (payload.trakt?.clientId.isNullOrBlank()) null else payload.trakt?.tokens)
    }

    private suspend fun rollback(snapshotBytes: ByteArray, resyncSources: Boolean): Boolean {
        return try {
            val snap = BackupPayload.json.decodeFromString(BackupPayload.serializer(), snapshotBytes.decodeToString())
            val newProfiles = normalizedProfiles(snap.profiles)
            val refToNew = applyLocal(snap, newProfiles, restoring = false)
            // Stored preferences still refer to snapshot profile refs, so they are remapped to the
            // new ids first.
            preferences.update { remapPreferences(refToNew, it) }
            snapshots.clear()
            // Flags and progress are reapplied for every profile; the resync runs only when
            // resyncSources is set.
            refToNew.forEach { (ref, newId) ->
                if (resyncSources) resync.resync(newId)
                applyFlags(snap, ref, newId)
                applyProgress(snap, ref, newId, resyncSources)
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including a snapshot that does not decode, is reported as false
            // rather than thrown.
            false
        }
    }
}
