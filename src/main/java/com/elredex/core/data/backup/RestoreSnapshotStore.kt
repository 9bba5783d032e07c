/*
 * Saves, reads back and deletes one snapshot of raw bytes by suspending calls.
 */
package com.elredex.core.data.backup

interface RestoreSnapshotStore {
    suspend fun save(bytes: ByteArray)

    suspend fun load(): ByteArray?

    suspend fun clear()
}
