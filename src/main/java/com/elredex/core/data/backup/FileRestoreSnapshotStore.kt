/*
 * Keeps a single encrypted snapshot of raw bytes in the app files directory, with the key held in
 * secure storage under one fixed slot. Each save makes a fresh random key, stores it, encrypts the
 * bytes, writes a temp file and renames it over the snapshot. Load reads the key and the file back
 * and decrypts them. Clear removes both. The key and the file must belong to the same save for
 * load to succeed.
 */
package com.elredex.core.data.backup

import com.elredex.core.data.storage.AppFilesDir
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.model.SourceCredentials
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class FileRestoreSnapshotStore @Inject constructor(
    private val filesDir: AppFilesDir,
    private val secureStorage: SecureStorage,
) : RestoreSnapshotStore {

    /**
     * The path is rebuilt from filesDir on every access rather than cached.
     */
    private val file: File get() = File(filesDir.get(), FILE_NAME)

    override suspend fun save(bytes: ByteArray) {
        // The key is stored before the file is written, so any file this save writes has its key
        // already stored. A failed write puts the previous key back, so the older snapshot can
        // still be read.
        val key = newKey()
        val stored = SourceCredentials(String(key))
        // Null when no key was stored yet; putting null back in the catch block empties the slot
        // again.
        val previous = secureStorage.credentials(KEY_SLOT)
        secureStorage.setCredentials(KEY_SLOT, stored)
        val encrypted = BackupCrypto.encrypt(bytes, key)
        try {
            withContext(Dispatchers.IO) {
                // Writing to a temp file first means a partial write never replaces the existing
                // snapshot file.
                val tmp = File(filesDir.get(), "$FILE_NAME.tmp")
                tmp.writeBytes(encrypted)
                // Retry the rename once after removing an existing snapshot.
                if (!tmp.renameTo(file)) {
                    // File.renameTo can fail when the target already exists on some platforms,
                    // hence the delete and one retry.
                    file.delete()
                    check(tmp.renameTo(file)) { "snapshot not persisted" }
                }
            }
        } catch (e: Exception) {
            secureStorage.setCredentials(KEY_SLOT, previous)
            throw e
        }
    }

    override suspend fun load(): ByteArray? {
        // With no stored key, null is returned without reading the disk.
        val key = secureStorage.credentials(KEY_SLOT)?.password?.toCharArray() ?: return null
        val encrypted = withContext(Dispatchers.IO) { file.takeIf { it.isFile }?.readBytes() }
            ?: return null
        return try {
            BackupCrypto.decrypt(encrypted, key)
        } catch (e: BackupException) {
            null
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            file.delete()
            // Also removes a temp file left by an interrupted save.
            File(filesDir.get(), "$FILE_NAME.tmp").delete()
        }
        // Once the key is gone, load returns null even if a file delete failed.
        secureStorage.setCredentials(KEY_SLOT, null)
    }

    private fun newKey(): CharArray {
        // 32 random bytes Base64-encode to 44 characters, which become the key text.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.getEncoder().encodeToString(bytes).toCharArray()
    }

    private companion object {
        const val FILE_NAME = "restore-snapshot.bin"
        const val KEY_SLOT = -1L
    }
}
