package com.elredex.core.data.backup

import com.elredex.core.common.time.Clock
import com.elredex.core.database.dao.BackupDao
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * As a singleton, the restore hook and rollback flag below are shared by every caller that
 * receives this manager.
 */
@Singleton
class BackupManager @Inject constructor(
    private val dao: BackupDao,
    private val secureStorage: SecureStorage,
    private val preferences: UserPreferencesRepository,
    private val resync: SourceResync,
    private val snapshots: RestoreSnapshotStore,
    private val clock: Clock,
) {

    // Hook run after the Room step of a restore.
    private var afterRoomStep: suspend () -> Unit = {}

    private var rollbackOnFailure: Boolean = true

    /**
     * Serialises the backup payload as JSON and returns it encrypted with [password].
     */
    suspend fun export(password: CharArray): ByteArray = withContext(Dispatchers.Default) {
        // Building, encoding and encryption all run on Dispatchers.Default, off the caller's
        // thread.
        val payload = buildPayload()
        val json = BackupPayload.json.encodeToString(BackupPayload.serializer(), payload)
        // encodeToByteArray yields UTF-8, so decrypted bytes must be read back as UTF-8 JSON.
        BackupCrypto.encrypt(json.encodeToByteArray(), password)
    }

}
