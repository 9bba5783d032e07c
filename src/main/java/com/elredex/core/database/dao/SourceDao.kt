/*
 * Room access to the sources table: lists in the user's sort order with the name as tie-break,
 * single-row reads and writes, a timestamp update after a sync, and a summary flow that counts
 * each source's content.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.elredex.core.database.entity.SourceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SourceDao {
    @Query("SELECT * FROM sources ORDER BY sortOrder, name")
    fun observeAll(): Flow<List<SourceEntity>>

    /**
     * Disabled sources are left out; the order is the same as getAll.
     */
    @Query("SELECT * FROM sources WHERE enabled = 1 ORDER BY sortOrder, name")
    suspend fun getEnabled(): List<SourceEntity>

    @Query("SELECT * FROM sources ORDER BY sortOrder, name")
    suspend fun getAll(): List<SourceEntity>

    @Query("SELECT * FROM sources WHERE id = :id")
    suspend fun getById(id: Long): SourceEntity?

    @Insert
    suspend fun insert(source: SourceEntity): Long

    @Update
    suspend fun update(source: SourceEntity)

    /** Categories, channels and VOD rows go with the source through their foreign keys. */
    @Query("DELETE FROM sources WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Changes only lastSyncedAt and leaves the rest of the row as it is.
     */
    @Query("UPDATE sources SET lastSyncedAt = :timestamp WHERE id = :id")
    suspend fun updateLastSynced(id: Long, timestamp: Long)

    /** Every source with the number of its channels, movies and series. */
    @Query(
        """
        SELECT s.id, s.name, s.type, s.lastSyncedAt,
            (SELECT COUNT(*) FROM channels c WHERE c.sourceId = s.id) AS channelCount,
            (SELECT COUNT(*) FROM vod_items v WHERE v.sourceId = s.id AND v.kind = 'MOVIE') AS movieCount,
            (SELECT COUNT(*) FROM vod_items v WHERE v.sourceId = s.id AND v.kind = 'SERIES') AS seriesCount
        FROM sources s ORDER BY s.sortOrder, s.name
        """,
    )
    /**
     * The counts come from one correlated subquery each per source, so a source with no content
     * reports 0. The literals 'MOVIE' and 'SERIES' are compared directly against the stored kind
     * column.
     */
    fun observeSummaries(): Flow<List<SourceSummaryRow>>
}
