/*
 * Lists the four kinds a SearchResult can be.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

/**
 * Serializable so that SearchResult, which holds one, can serialize too.
 */
@Serializable
enum class SearchResultType { CHANNEL, PROGRAM, MOVIE, SERIES }
