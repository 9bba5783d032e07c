/*
 * Room table of profiles whose ids are generated on insert; isKids defaults to false in both
 * Kotlin and SQL.
 */
package com.elredex.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(defaultValue = "0") val isKids: Boolean = false,
)
