/*
 * Holds a stream URL with an optional user agent, referrer and persistent URL, each defaulting to
 * null.
 */
package com.elredex.core.model

data class ResolvedStream(
    val url: String,
    val userAgent: String? = null,
    val referrer: String? = null,
    val persistentUrl: String? = null,
)
