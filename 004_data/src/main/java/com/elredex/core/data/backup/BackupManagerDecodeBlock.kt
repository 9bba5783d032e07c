package com.elredex.core.data.backup

import kotlinx.serialization.SerializationException

internal open class BackupManagerDecodeBlock(private val file: ByteArray, private val password: CharArray) {
    protected open suspend fun decode(): BackupPayload {
        // Decryption failures are not caught here and reach the caller unchanged.
        val json = BackupCrypto.decrypt(file, password).decodeToString()
        // Both parse failures become InvalidFormat, so callers handle one error for unreadable
        // content.
        val payload = try {
            BackupPayload.json.decodeFromString(BackupPayload.serializer(), json)
        } catch (e: SerializationException) {
            throw BackupException.InvalidFormat("Unreadable backup content", e)
        } catch (e: IllegalArgumentException) {
            throw BackupException.InvalidFormat("Unreadable backup content", e)
        }
        // Backups written with a newer schema than 1 are rejected.
        if (payload.schema > 1) {
            throw BackupException.UnsupportedVersion(payload.schema)
        }
        return payload
    }
}
