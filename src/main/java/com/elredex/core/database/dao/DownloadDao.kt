/*
 * Stores download records keyed by a string id, with observeAll emitting the newest createdAt
 * first. updateProgress changes only state and byte counts. findByContent defaults to COMPLETED
 * and returns an arbitrary row when several match.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.elredex.core.database.entity.DownloadEntity
import com.elredex.core.model.DownloadState
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    /**
     * Inserts a new record, or updates the record with the same primary key.
     */
    @Upsert
    suspend fun upsert(download: DownloadEntity)

    @Query("SELECT * FROM downloads ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<DownloadEntity>>

    @Query("SELECT * FROM downloads WHERE id = :id")
    suspend fun get(id: String): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE contentKey = :contentKey AND state = :state LIMIT 1")
    suspend fun findByContent(contentKey: String, state: DownloadState = DownloadState.COMPLETED): DownloadEntity?

    @Query("UPDATE downloads SET state = :state, bytesDownloaded = :bytes, totalBytes = :total WHERE id = :id")
    suspend fun updateProgress(id: String, state: DownloadState, bytes: Long, total: Long)

    @Query("DELETE FROM downloads WHERE id = :id")
    suspend fun delete(id: String)
}
