package com.elredex.core.network.plex

/**
 * Equality and hashCode still compare the token, since data classes use every constructor field.
 */
data class PlexServer(
    val baseUrl: String,
    val token: String,
    val clientIdentifier: String,
) {
    /** Hides all fields, including the plex token. */
    override fun toString(): String = "PlexServer(***)"
}
