/*
 * Creates two encrypted DataStore instances for desktop use, each persisting one serializable
 * object as a file in the given directory. Both share one cipher and one IO coroutine scope. If a
 * file's contents raise a CorruptionException on read, the handler replaces them with a fresh
 * default instance instead of failing.
 */
package com.elredex.core.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import com.elredex.core.datastore.crypto.EncryptedJsonSerializer
import com.elredex.core.datastore.crypto.ProtectedKeyCipher
import com.elredex.core.datastore.crypto.ValueCipher
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Desktop entry point. Encrypted stores on disk, with the key file in [dir]
 * unless another [cipher] is given.
 */
class DesktopDataStores(
    dir: File,
    val cipher: ValueCipher = ProtectedKeyCipher(File(dir, "key.bin")),
) {
    /**
     * SupervisorJob keeps a failure in one store's coroutine from cancelling the other store's
     * work in this shared scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    val secure: DataStore<SecureData> = DataStoreFactory.create(
        serializer = EncryptedJsonSerializer(cipher, SecureData.serializer(), SecureData()),
        corruptionHandler = ReplaceFileCorruptionHandler { _: CorruptionException -> SecureData() },
        scope = scope,
        produceFile = { File(dir, "secure.enc") },
    )

    /**
     * Uses the same setup as the secure store, but each active DataStore needs its own file, so
     * the two file names must stay distinct.
     */
    val preferences: DataStore<UserPreferences> = DataStoreFactory.create(
        serializer = EncryptedJsonSerializer(cipher, UserPreferences.serializer(), UserPreferences()),
        corruptionHandler = ReplaceFileCorruptionHandler { _: CorruptionException -> UserPreferences() },
        scope = scope,
        produceFile = { File(dir, "preferences.enc") },
    )
}
