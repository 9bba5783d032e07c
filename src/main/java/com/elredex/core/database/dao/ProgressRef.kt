/*
 * Value pairing a source id with a remote id and optional series id; equality compares all three.
 */
package com.elredex.core.database.dao

data class ProgressRef(
    val sourceId: Long,
    val remoteId: String,
    val seriesRemoteId: String?,
)
