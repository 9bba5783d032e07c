/*
 * Room DAO for profiles. observeAll re-emits the id-ordered list on table changes, while the
 * suspend calls read, insert (returning the new row id), update name and isKids, and delete.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.elredex.core.database.entity.ProfileEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profiles ORDER BY id")
    fun observeAll(): Flow<List<ProfileEntity>>

    @Query("SELECT * FROM profiles ORDER BY id")
    suspend fun getAll(): List<ProfileEntity>

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getById(id: Long): ProfileEntity?

    @Insert
    suspend fun insert(profile: ProfileEntity): Long

    @Query("UPDATE profiles SET name = :name, isKids = :isKids WHERE id = :id")
    suspend fun update(id: Long, name: String, isKids: Boolean)

    /**
     * The id != 1 filter keeps profile 1, and the result counts deleted rows, so 0 means the
     * profile was kept or absent.
     */
    @Query("DELETE FROM profiles WHERE id = :id AND id != 1")
    suspend fun delete(id: Long): Int

    @Query("DELETE FROM watch_progress WHERE profileId = :id")
    suspend fun deleteProgress(id: Long)
}
