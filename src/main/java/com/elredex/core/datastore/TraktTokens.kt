/*
 * Serializable holder of the Trakt token pair and its expiry.
 */
package com.elredex.core.datastore

import kotlinx.serialization.Serializable

/** The Trakt account tokens; [expiresAtMs] is when the access token runs out. */
@Serializable
data class TraktTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
) {
    /**
     * Hides both tokens from any string output of the object.
     */
    override fun toString(): String = "TraktTokens(***)"
}
