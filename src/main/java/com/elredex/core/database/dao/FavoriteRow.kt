/*
 * Immutable value of a profile id, source id, remote id and sort position.
 */
package com.elredex.core.database.dao

data class FavoriteRow(
    val profileId: Long,
    val sourceId: Long,
    val remoteId: String,
    val sortOrder: Int,
)
