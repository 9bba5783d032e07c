/*
 * Room row for one download, holding its content key, display title and poster, source URI,
 * DownloadState and byte progress.
 */
package com.elredex.core.database.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.elredex.core.model.DownloadState

/**
 * Both indexes let queries filter by contentKey or sort by createdAt without scanning the whole
 * table.
 */
@Entity(tableName = "downloads", indices = [Index("contentKey"), Index("createdAt")])
data class DownloadEntity(
    @PrimaryKey val id: String,
    val contentKey: String,
    val title: String,
    val posterUrl: String?,
    val uri: String,
    val state: DownloadState,
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val createdAt: Long
)
