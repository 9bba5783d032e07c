package com.elredex.core.model

import kotlinx.serialization.Serializable

/**
 * A content category ("group") belonging to a source.
 *
 * Stores both the [name] from the provider and an optional [customName]
 * that takes its place in [displayName] when not blank.
 */
@Serializable
data class Category(
    val id: Long,
    val sourceId: Long,
    val remoteId: String,
    val name: String,
    val customName: String? = null,
    val kind: ContentKind,
    val sortOrder: Int = 0,
    val isHidden: Boolean = false,
    val isLocked: Boolean = false,
) {
    /**
     * A null, empty or whitespace-only customName falls back to name; a kept customName is shown
     * untrimmed, e.g. " Sports ".
     */
    val displayName: String get() = customName?.takeIf { it.isNotBlank() } ?: name
}
