/*
 * Room entity for one catalog item row in vod_items, tied to a source by sourceId. Deleting that
 * source deletes its items.
 */
package com.elredex.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.elredex.core.model.ContentKind

/**
 * Each composite index serves queries that match on its first column and filter or sort on its
 * second, such as one kind's rows ordered by addedAt. With the CASCADE key, deleting a
 * SourceEntity removes its rows here.
 */
@Entity(
    tableName = "vod_items",
    indices = [
        Index(value = ["sourceId", "syncToken"]),
        Index(value = ["kind", "addedAt"]),
        Index(value = ["categoryId", "title"]),
    ],
    foreignKeys = [
        ForeignKey(
            entity = SourceEntity::class,
            parentColumns = ["id"],
            childColumns = ["sourceId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
)
data class VodItemEntity(
    @PrimaryKey val id: Long,
    val sourceId: Long,
    val categoryId: Long?,
    val remoteId: String,
    val kind: ContentKind,
    val title: String,
    val plot: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val year: Int?,
    val rating: Double?,
    val genre: String?,
    val durationSec: Long?,
    val streamUrl: String?,
    val containerExtension: String?,
    val addedAt: Long,
    val syncToken: Long,
    @ColumnInfo(defaultValue = "NULL") val imdbId: String? = null,
    @ColumnInfo(defaultValue = "NULL") val tmdbId: Long? = null,
    @ColumnInfo(defaultValue = "NULL") val userAgent: String? = null,
    @ColumnInfo(defaultValue = "NULL") val referrer: String? = null,
)
