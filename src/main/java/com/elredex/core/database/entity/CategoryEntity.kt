/*
 * Defines the Room categories table; each row belongs to a source row and is deleted with it
 * through the cascading foreign key.
 */
package com.elredex.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.elredex.core.model.ContentKind

/**
 * Indexes cover lookups by source plus syncToken, and by kind, isHidden and remoteOrder in that
 * column order.
 */
@Entity(
    tableName = "categories",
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
        Index(value = ["kind", "isHidden", "remoteOrder"]),
    ],
)
/**
 * SQL defaults let rows written without the user columns read as having no custom name or order,
 * visible and unlocked.
 */
data class CategoryEntity(
    @PrimaryKey val id: Long,
    val sourceId: Long,
    val remoteId: String,
    val name: String,
    val kind: ContentKind,
    val remoteOrder: Int,
    val syncToken: Long,
    @ColumnInfo(defaultValue = "NULL") val customName: String? = null,
    @ColumnInfo(defaultValue = "NULL") val customSortOrder: Int? = null,
    @ColumnInfo(defaultValue = "0") val isHidden: Boolean = false,
    @ColumnInfo(defaultValue = "0") val isLocked: Boolean = false,
)
