package com.elredex.core.network.trakt

/**
 * Trakt's app-level credentials. The secret is a secret: never log it / this class,
 * which is why [toString] hides both values.
 */
data class TraktAppCredentials(
    val clientId: String,
    val clientSecret: String,
) { override fun toString(): String = "TraktAppCredentials(***)" }
