/*
 * Room table of live channels, one row per channel of a source. The foreign key removes a source's
 * channels when the source row is deleted. The three indices serve lookups by source and sync
 * token, category listings filtered by the hidden flag and ordered by sortOrder, and matches on
 * the EPG channel id.
 */
package com.elredex.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.elredex.core.model.CatchupType

/**
 * A live channel. The column order is the one SearchDao_Impl builds rows in. The flag columns and
 * the v7 header columns have SQL defaults, because sync upserts [ChannelImport] rows without them.
 */
@Entity(
    tableName = "channels",
    foreignKeys = [
        ForeignKey(
            entity = SourceEntity::class,
            parentColumns = ["id"],
            childColumns = ["sourceId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["sourceId", "syncToken"]),
        Index(value = ["categoryId", "isHidden", "sortOrder"]),
        Index(value = ["epgChannelId"]),
    ],
)
/**
 * The id is not generated by Room, so every insert supplies it. The Kotlin defaults match the SQL
 * defaults, so an entity built without them holds the same values as a row inserted without them.
 */
data class ChannelEntity(
    @PrimaryKey val id: Long,
    val sourceId: Long,
    val categoryId: Long?,
    val remoteId: String,
    val name: String,
    val number: Int?,
    val logoUrl: String?,
    val streamUrl: String,
    val epgChannelId: String?,
    val groupTitle: String?,
    val catchupType: CatchupType,
    val catchupDays: Int,
    val catchupSource: String?,
    val sortOrder: Int,
    val syncToken: Long,
    @ColumnInfo(defaultValue = "0") val isFavorite: Boolean = false,
    @ColumnInfo(defaultValue = "0") val favoriteOrder: Int = 0,
    @ColumnInfo(defaultValue = "0") val isHidden: Boolean = false,
    @ColumnInfo(defaultValue = "NULL") val userAgent: String? = null,
    @ColumnInfo(defaultValue = "NULL") val referrer: String? = null,
)
