package com.elredex.core.datastore.crypto

import kotlinx.serialization.Serializable

/**
 * PIN hash container holding the salt, the hash and the iteration count it
 * was created with.
 *
 * None of the values appear in `toString()`.
 */
@Serializable
data class PinHash(val salt: String, val hash: String, val iterations: Int) {
    /**
     * Overrides the generated data-class toString, which would otherwise print salt and hash.
     */
    override fun toString(): String = "PinHash(***)"
}
