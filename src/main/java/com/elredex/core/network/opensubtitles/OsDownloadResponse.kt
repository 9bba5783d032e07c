/*
 * Models a download reply: link, file name, request counts and reset time, with both counts
 * decoded through FlexibleIntSerializer.
 */
package com.elredex.core.network.opensubtitles

import com.elredex.core.network.json.FlexibleIntSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a reply missing any key still decodes.
 */
@Serializable
data class OsDownloadResponse(
    val link: String? = null,
    @SerialName("file_name") val fileName: String? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    val requests: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    val remaining: Int? = null,
    @SerialName("reset_time_utc") val resetTimeUtc: String? = null,
)
