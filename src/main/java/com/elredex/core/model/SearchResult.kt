/*
 * A serializable search hit keyed by type and id.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

/**
 * Subtitle, imageUrl and startMs default to null, so callers may omit them.
 */
@Serializable
data class SearchResult(
    val type: SearchResultType,
    val id: Long,
    val title: String,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val startMs: Long? = null,
)
