/*
 * Serializable backup record of one favorite entry.
 */
package com.elredex.core.data.backup

import kotlinx.serialization.Serializable

/**
 * Defaults let entries lacking profileId or sortOrder still decode.
 */
@Serializable
data class BackupFavorite(
    val sourceRef: Long,
    val remoteId: String,
    val profileId: Long = 1,
    val sortOrder: Int = 0,
)
