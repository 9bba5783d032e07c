package com.elredex.core.datastore.crypto

import java.security.GeneralSecurityException

/** Verschlüsselt und entschlüsselt Byte-Blobs. */
interface ValueCipher {
    /**
     * The result is the format that decrypt expects as input.
     */
    fun encrypt(plain: ByteArray): ByteArray

    /** Wirft, wenn der Blob nicht entschlüsselt werden kann. */
    @Throws(GeneralSecurityException::class)
    fun decrypt(encrypted: ByteArray): ByteArray
}
