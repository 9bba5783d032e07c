/*
 * Serializes a download request body carrying the chosen file's id as file_id.
 */
package com.elredex.core.network.opensubtitles

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OsDownloadRequest(
    @SerialName("file_id") val fileId: Long,
)
