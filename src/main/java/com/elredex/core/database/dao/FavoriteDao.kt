/*
 * Room DAO for a profile's favorite channels. observeChannels joins favorites to channels and
 * observeIds lists channel ids; both are Flows that re-emit when their tables change. The other
 * calls are suspend writes and lookups. toggle runs count, then delete or nextOrder plus insert,
 * inside one transaction, so the check and the write happen as one unit.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.FavoriteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {

    /**
     * Rows sort by sortOrder first, and the channel name breaks ties between equal positions.
     */
    @Query(
        """
        SELECT c.* FROM channels c
        INNER JOIN favorites f ON f.channelId = c.id
        WHERE f.profileId = :profileId
        ORDER BY f.sortOrder, c.name
        """
    )
    fun observeChannels(profileId: Long): Flow<List<ChannelEntity>>

    @Query("SELECT channelId FROM favorites WHERE profileId = :profileId")
    fun observeIds(profileId: Long): Flow<List<Long>>

    @Query("SELECT COUNT(*) FROM favorites WHERE profileId = :profileId AND channelId = :channelId")
    suspend fun count(profileId: Long, channelId: Long): Int

    /**
     * For a profile with no favorites this is COALESCE(NULL, -1) + 1 = 0, and with a highest
     * sortOrder of 4 it is 5.
     */
    @Query("SELECT COALESCE(MAX(sortOrder), -1) + 1 FROM favorites WHERE profileId = :profileId")
    suspend fun nextOrder(profileId: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE profileId = :profileId AND channelId = :channelId")
    suspend fun delete(profileId: Long, channelId: Long)

    @Query("DELETE FROM favorites WHERE profileId = :profileId")
    suspend fun deleteForProfile(profileId: Long)

    /** @return true if now favorited, false if removed */
    @Transaction
    suspend fun toggle(profileId: Long, channelId: Long): Boolean {
        return if (count(profileId, channelId) > 0) {
            delete(profileId, channelId)
            false
        } else {
            insert(FavoriteEntity(profileId, channelId, nextOrder(profileId)))
            true
        }
    }
}
