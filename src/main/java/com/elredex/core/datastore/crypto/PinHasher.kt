/*
 * Hashes and checks PINs of 4 to 8 digits with PBKDF2-HMAC-SHA256. hash draws a fresh 16-byte
 * salt, derives a 256-bit digest and returns salt and digest as Base64 together with the iteration
 * count. verify decodes those fields and derives again with the stored count, not this instance's,
 * so hashes made with another iteration setting still verify.
 */
package com.elredex.core.datastore.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PBKDF2-Hashing einer PIN. */
class PinHasher(private val iterations: Int = DEFAULT_ITERATIONS) {

    private val random = SecureRandom()

    /** Erzeugt einen neuen [PinHash] inkl. frischem Salt. Wirft bei ungültiger PIN. */
    fun hash(pin: String): PinHash {
        // A PIN such as "123" or "12a4" fails here with IllegalArgumentException before any salt
        // is drawn.
        require(isValidPin(pin)) { "PIN muss aus 4 bis 8 Ziffern bestehen" }
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val digest = derive(pin, salt, iterations)
        return PinHash(
            salt = encoder.encodeToString(salt),
            hash = encoder.encodeToString(digest),
            iterations = iterations,
        )
    }

    /** Vergleicht eine Eingabe-PIN zeitkonstant gegen einen gespeicherten Hash. */
    fun verify(pin: String, stored: PinHash): Boolean {
        // Unlike hash, an invalid PIN is a plain mismatch here and never throws.
        if (!isValidPin(pin)) return false
        val expected = decoder.decode(stored.hash)
        val salt = decoder.decode(stored.salt)
        val actual = derive(pin, salt, stored.iterations)
        return MessageDigest.isEqual(expected, actual)
    }

    private fun derive(pin: String, salt: ByteArray, rounds: Int): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, rounds, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Wipes the spec's copy of the PIN characters, even when key derivation throws.
            spec.clearPassword()
        }
    }

    companion object {
        const val DEFAULT_ITERATIONS = 120_000
        private const val SALT_BYTES = 16
        /**
         * Yields a 32-byte digest, which is 44 Base64 characters; the 16-byte salt is 24.
         */
        private const val KEY_BITS = 256

        private val encoder = Base64.getEncoder()
        private val decoder = Base64.getDecoder()

        /** Gültig = 4–8 Ziffern. */
        fun isValidPin(pin: String): Boolean =
            pin.length in 4..8 && pin.all { it in '0'..'9' }
    }
}
