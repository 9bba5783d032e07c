/*
 * Stores and reads playback progress for each profile, keyed by profileId and contentKey. It
 * offers one-shot suspend reads and writes, plus Flow queries that emit again when watch_progress
 * changes.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.elredex.core.database.entity.WatchProgressEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface WatchProgressDao {
  /**
   * Inserts the row, or updates the existing row that has the same primary key.
   */
  @Upsert
  suspend fun upsert(progress: WatchProgressEntity)

  @Query("SELECT * FROM watch_progress WHERE profileId = :profileId AND contentKey = :key")
  suspend fun get(profileId: Long, key: String): WatchProgressEntity?

  @Query(
    "SELECT * FROM watch_progress WHERE profileId = :profileId AND completed = 0 AND positionMs > 0 ORDER BY updatedAt DESC LIMIT :limit"
  )
  /**
   * Returns only unfinished entries with a position past zero, most recently updated first, capped
   * at limit (20 by default).
   */
  fun observeContinueWatching(profileId: Long, limit: Int = 20): Flow<List<WatchProgressEntity>>

  @Query(
    "SELECT * FROM watch_progress WHERE profileId = :profileId AND contentKey IN (:keys)"
  )
  fun observeByKeys(profileId: Long, keys: List<String>): Flow<List<WatchProgressEntity>>

  @Query("DELETE FROM watch_progress WHERE profileId = :profileId AND contentKey = :key")
  suspend fun delete(profileId: Long, key: String)

  @Query("DELETE FROM watch_progress WHERE profileId = :profileId")
  suspend fun deleteForProfile(profileId: Long)
}
