/*
 * Reads and writes the channels table through Room. Flow queries emit again whenever the table
 * changes, and suspend queries return one snapshot. A sync upserts imported rows stamped with a
 * sync token, then calls deleteStale with that token to drop the source's rows the sync did not
 * touch, so the upsert must finish first.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.ChannelImport
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {
    /**
     * Hidden channels are left out, and channels with equal sortOrder are ordered by name.
     */
    @Query("SELECT * FROM channels WHERE categoryId = :categoryId AND isHidden = 0 ORDER BY sortOrder, name")
    fun observeByCategory(categoryId: Long): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels WHERE id = :id")
    fun observeById(id: Long): Flow<ChannelEntity?>

    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun getById(id: Long): ChannelEntity?

    @Query("SELECT * FROM channels WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<ChannelEntity>

    /**
     * Every visible channel whose category is visible (or missing), ordered
     * by category order, then by sortOrder and name.
     */
    @Query(
        """
        SELECT c.* FROM channels c
        LEFT JOIN categories cat ON cat.id = c.categoryId
        WHERE c.isHidden = 0 AND (cat.id IS NULL OR cat.isHidden = 0)
        ORDER BY COALESCE(cat.customSortOrder, cat.remoteOrder, 0), c.sortOrder, c.name
        """,
    )
    /**
     * COALESCE takes customSortOrder, else remoteOrder, else 0, so a null custom order with
     * remoteOrder 5 sorts as 5. A channel with no category row passes the filter and sorts as 0.
     */
    fun observeVisible(): Flow<List<ChannelEntity>>

    /**
     * Only the columns ChannelImport carries are written, so on update the row's other columns
     * keep their stored values.
     */
    @Upsert(entity = ChannelEntity::class)
    suspend fun upsertImports(items: List<ChannelImport>)

    /**
     * Other channels with the same [epgId], those from sources other than
     * [preferOtherThanSourceId] first.
     */
    @Query(
        """
        SELECT * FROM channels
        WHERE epgChannelId = :epgId AND id != :excludeId
        ORDER BY (sourceId = :preferOtherThanSourceId), sortOrder, name
        LIMIT :limit
        """,
    )
    /**
     * The comparison yields 0 for other sources and 1 for the preferred-against source, so
     * ascending order lists other sources first. With limit 3 and two foreign matches, those two
     * come before any same-source match.
     */
    suspend fun alternativesFor(
        epgId: String,
        excludeId: Long,
        preferOtherThanSourceId: Long,
        limit: Int,
    ): List<ChannelEntity>

    /** Channels with any of [epgIds]. */
    @Query("SELECT * FROM channels WHERE epgChannelId IN (:epgIds)")
    suspend fun getByEpgIds(epgIds: List<String>): List<ChannelEntity>

    /**
     * Room binds the Boolean as 1 or 0, matching the isHidden = 0 filters above.
     */
    @Query("UPDATE channels SET isHidden = :hidden WHERE id = :id")
    suspend fun setHidden(id: Long, hidden: Boolean)

    /**
     * Returns how many rows were removed, meaning this source's rows whose token differs from the
     * given one.
     */
    @Query("DELETE FROM channels WHERE sourceId = :sourceId AND syncToken != :syncToken")
    suspend fun deleteStale(sourceId: Long, syncToken: Long): Int

    /**
     * Null EPG ids are excluded, and duplicates collapse to one entry.
     */
    @Query("SELECT DISTINCT epgChannelId FROM channels WHERE sourceId = :sourceId AND epgChannelId IS NOT NULL")
    suspend fun epgIdsForSource(sourceId: Long): List<String>

    @Query("SELECT COUNT(*) FROM channels WHERE sourceId = :sourceId")
    suspend fun countBySource(sourceId: Long): Int
}
