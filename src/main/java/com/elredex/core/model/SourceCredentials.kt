package com.elredex.core.model

import kotlinx.serialization.Serializable

/**
 * Holds **secret** material for one source.
 */
@Serializable
data class SourceCredentials(
    val password: String? = null,
    val accessToken: String? = null,
    val userId: String? = null,
) {
    // Never render values in logs/crash reports.
    override fun toString() = "SourceCredentials(***)"
}
