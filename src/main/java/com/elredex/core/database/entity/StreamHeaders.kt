/*
 * Pairs the optional user-agent and referrer values for a stream request; either may be null.
 */
package com.elredex.core.database.entity

data class StreamHeaders(val userAgent: String?, val referrer: String?)
