/*
 * Seals a byte blob with a password. encrypt picks a random salt and IV, writes the header and
 * prepends it to the ciphertext. decrypt checks the header, rebuilds the key from the stored
 * iteration count and salt, and lets AES-GCM check header and ciphertext together. Both go through
 * cipher, which derives the key and binds the header as additional authenticated data.
 */
package com.elredex.core.data.backup

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Password-based authenticated encryption of a byte blob: PBKDF2-SHA256 derives an AES-256 key,
 * AES-GCM encrypts. The header (magic, version, iterations, salt, IV) is written in front of the
 * ciphertext and authenticated with it.
 */
object BackupCrypto {
    private val MAGIC = byteArrayOf('C'.code.toByte(), '0'.code.toByte(), 'B'.code.toByte(), 'K'.code.toByte())
    private const val VERSION: Byte = 1
    private const val ITERATIONS = 120_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    /**
     * The header is 4 magic + 1 version + 4 iteration count + 16 salt + 12 IV = 37 bytes.
     */
    private const val HEADER_BYTES = 4 + 1 + 4 + SALT_BYTES + IV_BYTES
    private const val TAG_BITS = 128

    fun encrypt(plain: ByteArray, password: CharArray): ByteArray {
        val random = SecureRandom()
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val header = ByteBuffer.allocate(HEADER_BYTES)
            .put(MAGIC).put(VERSION).putInt(ITERATIONS).put(salt).put(iv).array()
        // GCM appends its 128-bit tag, so the output is 37 + plain + 16 bytes: 100 input bytes
        // give 153. Each call uses a new salt and IV, so encrypting the same data twice gives
        // different results.
        return header + cipher(Cipher.ENCRYPT_MODE, password, salt, ITERATIONS, iv, header).doFinal(plain)
    }

    /**
     * @throws BackupException.InvalidFormat for data that does not start with this header
     * @throws BackupException.WrongPasswordOrCorrupt when the password is wrong or the data were changed
     */
    fun decrypt(data: ByteArray, password: CharArray): ByteArray {
        // Input shorter than the header, or with other leading bytes, is rejected here, before any
        // key derivation.
        if (data.size < HEADER_BYTES || !data.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            throw BackupException.InvalidFormat("Not a c0re backup")
        }
        val buffer = ByteBuffer.wrap(data)
        buffer.position(MAGIC.size)
        if (buffer.get() != VERSION) throw BackupException.InvalidFormat("Unknown backup format version")
        val iterations = buffer.int
        // The iteration count comes from the file, so it is bounded before PBKDF2 uses it: zero,
        // negative values and anything above ten million count as a format error.
        if (iterations !in 1..10_000_000) throw BackupException.InvalidFormat("Bad key derivation parameters")
        val salt = ByteArray(SALT_BYTES).also { buffer.get(it) }
        val iv = ByteArray(IV_BYTES).also { buffer.get(it) }
        return try {
            // The stored header is passed again as AAD, so a changed salt, IV or iteration count
            // makes the tag check fail.
            cipher(Cipher.DECRYPT_MODE, password, salt, iterations, iv, data.copyOfRange(0, HEADER_BYTES))
                .doFinal(data, HEADER_BYTES, data.size - HEADER_BYTES)
        } catch (e: GeneralSecurityException) {
            // A wrong password and altered bytes both show up as a failed authentication, so they
            // cannot be told apart and share one exception.
            throw BackupException.WrongPasswordOrCorrupt(e)
        }
    }

    private fun cipher(mode: Int, password: CharArray, salt: ByteArray, iterations: Int, iv: ByteArray, header: ByteArray): Cipher {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        val key = try {
            SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        } finally {
            // Clears the spec's copy of the password even when key derivation throws; the caller's
            // array is not touched here.
            spec.clearPassword()
        }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, key, GCMParameterSpec(TAG_BITS, iv))
            updateAAD(header)
        }
    }
}
