/*
 * Serializable record of one offline download with its state and progress counters.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OfflineDownload(
    val id: String,
    val contentKey: String,
    val title: String,
    val posterUrl: String? = null,
    val uri: String,
    val state: DownloadState,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = -1L,
    val createdAt: Long = 0L
) {
    /**
     * Zero while totalBytes is unknown or zero; 50 of 200 bytes gives 25, clamped to 0–100.
     */
    val percent: Float
        get() = if (totalBytes <= 0L) 0f else (bytesDownloaded.toFloat() / totalBytes.toFloat() * 100f).coerceIn(0f, 100f)
}
