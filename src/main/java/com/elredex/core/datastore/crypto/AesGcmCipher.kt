/*
 * Encrypts and decrypts byte arrays with AES-GCM. The key is fetched through the function on every
 * call. Encrypt returns the IV followed by the ciphertext and tag, and decrypt splits that layout
 * again.
 */
package com.elredex.core.datastore.crypto

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM with a fresh random 12-byte IV per message, stored in front of the ciphertext. A changed
 * byte or another key fails the tag check with a [GeneralSecurityException].
 */
open class AesGcmCipher(private val key: () -> SecretKey) : ValueCipher {

    private val random = SecureRandom()

    override fun encrypt(plain: ByteArray): ByteArray {
        // A new IV on every call; reusing an IV under the same key defeats GCM.
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        // A Cipher is created per call, because JCE Cipher objects are not thread-safe.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        // For 5 plain bytes the result is 12 + 5 + 16 = 33 bytes.
        return iv + cipher.doFinal(plain)
    }

    override fun decrypt(encrypted: ByteArray): ByteArray {
        // Anything shorter cannot even hold the IV.
        if (encrypted.size < IV_BYTES) throw GeneralSecurityException("Zu kurz für AES-GCM")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV; the rest is ciphertext plus the 16-byte tag.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, encrypted, 0, IV_BYTES))
        return cipher.doFinal(encrypted, IV_BYTES, encrypted.size - IV_BYTES)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
