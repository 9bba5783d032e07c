package com.elredex.core.network.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The fields of a `releases/latest` answer that the checker reads. */
@Serializable
internal data class GhRelease(
    @SerialName("tag_name") val tag: String,
    val name: String? = null,
    val body: String? = null,
    @SerialName("html_url") val htmlUrl: String = "",
    val assets: List<GhAsset> = emptyList(),
)

@Serializable
internal data class GhAsset(
    val name: String,
    @SerialName("browser_download_url") val url: String,
    val size: Long = 0,
)
