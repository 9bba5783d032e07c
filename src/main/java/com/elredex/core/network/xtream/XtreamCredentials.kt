package com.elredex.core.network.xtream

/**
 * Only toString masks the password; equals, hashCode and copy still use it.
 */
data class XtreamCredentials(
    val baseUrl: String,
    val username: String,
    val password: String,
) {
    // Redacted: hides all fields, including the password.
    override fun toString(): String = "XtreamCredentials(***)"
}
