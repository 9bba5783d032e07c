package com.elredex.core.datastore.crypto

import kotlinx.serialization.Serializable

/**
 * Each hash carries its own iteration count, so verification reproduces it.
 */
@Serializable
data class PinHash(
    val salt: String,
    val hash: String,
    val iterations: Int,
)
