/*
 * Holds access and refresh tokens with an absolute expiry time in milliseconds.
 */
package com.elredex.core.network.trakt

data class TraktToken(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtMs: Long,
    val scope: String? = null,
) {
    /**
     * Counts as expired skewMs early, so with expiresAtMs 100000 and nowMs 40000 the default skew
     * gives 100000 >= 100000, which is true.
     */
    fun isExpired(nowMs: Long, skewMs: Long = 60_000L): Boolean =
        nowMs + skewMs >= expiresAtMs

    /**
     * Leaves both token strings out of any logged or printed form.
     */
    override fun toString(): String =
        "TraktToken(expiresAtMs=$expiresAtMs, ***)"
}
