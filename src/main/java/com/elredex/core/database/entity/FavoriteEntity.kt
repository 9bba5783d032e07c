/*
 * Room join table that records a profile's favorite channels, with a sortOrder for each row.
 */
package com.elredex.core.database.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The composite key allows each channel once per profile, and deleting the profile or the channel
 * also deletes its rows here.
 */
@Entity(
    tableName = "favorites",
    primaryKeys = ["profileId", "channelId"],
    foreignKeys = [
        ForeignKey(ProfileEntity::class, ["id"], ["profileId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(ChannelEntity::class, ["id"], ["channelId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("channelId")],
)
data class FavoriteEntity(
    val profileId: Long,
    val channelId: Long,
    val sortOrder: Int,
)
