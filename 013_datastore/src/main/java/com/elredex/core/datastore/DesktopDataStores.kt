package com.elredex.core.datastore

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
 * Masaüstü veri store'ları: iki store (sır için [secure], tercihler için [preferences])
 * aynı şifreleme anahtarını ([cipher]) paylaşır. [scope] [SupervisorJob] üzerindedir,
 * bu yüzden tek bir store'un hatası aynı kapsamda çalışan diğerini iptal etmez.
 * Bozuk bir dosya varsayılan değerlerle değiştirilir.
 */
class DesktopDataStores(
    dir: File,
    val cipher: ValueCipher = ProtectedKeyCipher(File(dir, "key.bin")),
) {
    /**
     * Dispatchers.IO because file reads and writes block. SupervisorJob keeps one store's failure
     * from cancelling the other.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * When the serializer reports corruption, the file is replaced with an empty SecureData, so
     * stored secrets are lost.
     */
    val secure: DataStore<SecureData> = DataStoreFactory.create(
        serializer = EncryptedJsonSerializer(cipher, SecureData.serializer(), SecureData()),
        corruptionHandler = ReplaceFileCorruptionHandler { SecureData() },
        scope = scope,
    ) { File(dir, "secure.enc") }

    /**
     * By default this uses the same key.bin cipher as secure, so both files depend on one key.
     */
    val preferences: DataStore<UserPreferences> = DataStoreFactory.create(
        serializer = EncryptedJsonSerializer(cipher, UserPreferences.serializer(), UserPreferences()),
        corruptionHandler = ReplaceFileCorruptionHandler { UserPreferences() },
        scope = scope,
    ) { File(dir, "preferences.enc") }
}
