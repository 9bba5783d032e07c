/*
 * Room row for one episode of a series, tied to its parent VodItemEntity through seriesId.
 */
package com.elredex.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a VodItemEntity also deletes its episodes. The index starts with seriesId, so it covers
 * the foreign key and can return one series in season and episode order.
 */
@Entity(
    tableName = "episodes",
    foreignKeys = [ForeignKey(entity = VodItemEntity::class, parentColumns = ["id"], childColumns = ["seriesId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("seriesId", "season", "episode")]
)
data class EpisodeEntity(
    @PrimaryKey val id: Long,
    val seriesId: Long,
    val sourceId: Long,
    val remoteId: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val plot: String?,
    val streamUrl: String,
    val durationSec: Long?,
    val thumbnailUrl: String?,
    @ColumnInfo(defaultValue = "NULL") val imdbId: String? = null,
    @ColumnInfo(defaultValue = "NULL") val tmdbId: Long? = null
)
