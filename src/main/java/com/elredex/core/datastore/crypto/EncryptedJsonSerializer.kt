/*
 * Stores a DataStore value as encrypted JSON. Writing encodes the value to JSON, turns it into
 * UTF-8 bytes and encrypts them. Reading reverses these steps, and any failure along the way is
 * reported as corruption.
 */
package com.elredex.core.datastore.crypto

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * DataStore serializer that keeps [T] as JSON encrypted by [cipher]. An empty file reads as
 * [defaultValue]; a file that does not decrypt or parse raises [CorruptionException], so the
 * store's corruption handler replaces it.
 */
class EncryptedJsonSerializer<T>(
    private val cipher: ValueCipher,
    private val serializer: KSerializer<T>,
    override val defaultValue: T,
) : Serializer<T> {

    override suspend fun readFrom(input: InputStream): T {
        val bytes = input.readBytes()
        // A new, never-written file is empty, so it yields the default without decrypting.
        if (bytes.isEmpty()) return defaultValue
        return try {
            // The bytes are decrypted first, then decoded as UTF-8, then parsed.
            json.decodeFromString(serializer, cipher.decrypt(bytes).decodeToString())
        } catch (e: Exception) {
            // Both cipher and JSON failures end up here, so a wrong key looks the same as damaged
            // data.
            throw CorruptionException("Verschlüsselte Daten nicht lesbar", e)
        }
    }

    override suspend fun writeTo(t: T, output: OutputStream) {
        output.write(cipher.encrypt(json.encodeToString(serializer, t).toByteArray()))
    }

    private companion object {
        /**
         * Stored JSON with fields the current type lacks still reads.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
