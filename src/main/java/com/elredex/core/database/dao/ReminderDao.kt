/*
 * Room access to programme reminders. Flows feed the upcoming list and the set of programmes that
 * have a reminder, and deleteOlderThan removes past ones.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.elredex.core.database.entity.ReminderEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ReminderDao {
    /**
     * A reminder that starts exactly at fromMs still counts as upcoming.
     */
    @Query("SELECT * FROM reminders WHERE startMs >= :fromMs ORDER BY startMs")
    fun observeUpcoming(fromMs: Long): Flow<List<ReminderEntity>>

    @Query("SELECT programId FROM reminders")
    fun observeProgramIds(): Flow<List<Long>>

    /** One reminder per programme: a second one for the same programme replaces the first. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(reminder: ReminderEntity): Long

    @Query("SELECT * FROM reminders WHERE programId = :programId")
    suspend fun getByProgram(programId: Long): ReminderEntity?

    @Query("DELETE FROM reminders WHERE programId = :programId")
    suspend fun deleteByProgram(programId: Long)

    /**
     * Only reminders starting strictly before beforeMs are deleted; one starting exactly at
     * beforeMs stays.
     */
    @Query("DELETE FROM reminders WHERE startMs < :beforeMs")
    suspend fun deleteOlderThan(beforeMs: Long)
}
