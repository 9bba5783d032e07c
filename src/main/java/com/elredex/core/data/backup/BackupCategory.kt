/*
 * Serializable backup record of one category's custom name, sort order, and hidden and locked
 * flags; defaulted fields may be missing from input.
 */
package com.elredex.core.data.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupCategory(
    val sourceRef: Long,
    val kind: String,
    val remoteId: String,
    val customName: String? = null,
    val customSortOrder: Int? = null,
    val isHidden: Boolean = false,
    val isLocked: Boolean = false,
)
