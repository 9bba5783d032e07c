package com.elredex.core.data.backup

import kotlinx.serialization.Serializable

/** A channel's flags in a backup, keyed by its source ref and remote id. */
@Serializable
data class BackupChannel(
    val sourceRef: Long,
    val remoteId: String,
    val isFavorite: Boolean = false,
    val favoriteOrder: Int = 0,
    val isHidden: Boolean = false,
)
