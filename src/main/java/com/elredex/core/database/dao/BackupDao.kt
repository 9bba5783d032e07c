package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.elredex.core.database.entity.CategoryEntity
import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.FavoriteEntity
import com.elredex.core.database.entity.ProfileEntity
import com.elredex.core.database.entity.SourceEntity
import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.model.ContentKind

/**
 * Raw database access for backup export and import.
 */
@Dao
interface BackupDao {

    // ---- export snapshots ----

    @Query("SELECT * FROM sources ORDER BY sortOrder, name")
    suspend fun allSources(): List<SourceEntity>

    @Query("SELECT * FROM profiles ORDER BY id")
    suspend fun allProfiles(): List<ProfileEntity>

    /**
     * Categories carrying any local override (custom name, custom order, hidden or locked).
     */
    @Query(
        "SELECT * FROM categories WHERE customName IS NOT NULL OR customSortOrder IS NOT NULL OR isHidden = 1 OR isLocked = 1"
    )
    suspend fun customizedCategories(): List<CategoryEntity>

    /**
     * Only the hidden flag is exported, matching what applyChannelFlags restores.
     */
    @Query("SELECT * FROM channels WHERE isHidden = 1")
    suspend fun flaggedChannels(): List<ChannelEntity>

    // ---- import replace-mode ----

    @Query("DELETE FROM sources")
    suspend fun deleteAllSources()

    @Query("DELETE FROM epg_programs")
    suspend fun deleteAllEpg()

    @Query("DELETE FROM profiles")
    suspend fun deleteAllProfiles()

    /**
     * With REPLACE, a profile whose id appears twice ends up as the last one given.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfiles(profiles: List<ProfileEntity>)

    @Insert
    suspend fun insertSource(source: SourceEntity): Long

    @Query("DELETE FROM watch_progress")
    suspend fun deleteAllProgress()

    /**
     * Wipes sources, EPG, profiles and watch progress, then inserts the given
     * profiles and sources. Sources get fresh ids; their new ids are returned
     * in input order.
     */
    @Transaction
    suspend fun replaceAll(sources: List<SourceEntity>, profiles: List<ProfileEntity>): List<Long> {
        // All steps share one transaction, so a failure part-way rolls back to the data that
        // existed before the import.
        deleteAllSources()
        deleteAllEpg()
        deleteAllProfiles()
        insertProfiles(profiles)
        deleteAllProgress()
        // The backup's id is cleared before insert so the database assigns a fresh one; callers
        // map old ids to new ones by list position.
        return sources.map { insertSource(it.copy(id = 0)) }
    }

    // ---- import override customizations ----

    /**
     * Writes the local overrides onto the category matching source, kind and remoteId.
     * Returns the number of rows updated.
     */
    @Query(
        "UPDATE categories SET customName = :customName, customSortOrder = :sortOrder, isHidden = :hidden, isLocked = :locked " +
            "WHERE sourceId = :sourceId AND kind = :kind AND remoteId = :remoteId"
    )
    /**
     * Every override column is overwritten, so a null customName or sortOrder clears any existing
     * local value. Returns 0 when no category matches.
     */
    suspend fun applyCategoryFlags(
        sourceId: Long,
        kind: ContentKind,
        remoteId: String,
        customName: String?,
        sortOrder: Int?,
        hidden: Boolean,
        locked: Boolean,
    ): Int

    @Query(
        "UPDATE channels SET isHidden = :hidden " +
            "WHERE sourceId = :sourceId AND remoteId = :remoteId"
    )
    /**
     * Returns 0 when the channel is not present in the target source.
     */
    suspend fun applyChannelFlags(sourceId: Long, remoteId: String, hidden: Boolean): Int

    // ---- favorites (live only) ----

    /**
     * Every favorite, ordered by profile and then by sort order.
     */
    @Query(
        "SELECT f.profileId AS profileId, c.sourceId AS sourceId, c.remoteId AS remoteId, f.sortOrder AS sortOrder " +
            "FROM favorites f INNER JOIN channels c ON c.id = f.channelId " +
            "ORDER BY f.profileId, f.sortOrder"
    )
    /**
     * The inner join drops favorites whose channel row no longer exists.
     */
    suspend fun allFavorites(): List<FavoriteRow>

    /**
     * If several rows share the remoteId, only one is returned; null when none match.
     */
    @Query("SELECT id FROM channels WHERE sourceId = :sourceId AND remoteId = :remoteId LIMIT 1")
    suspend fun channelId(sourceId: Long, remoteId: String): Long?

    @Query("SELECT COUNT(*) FROM profiles WHERE id = :profileId")
    suspend fun profileCount(profileId: Long): Int

    /**
     * REPLACE lets a favorite that already exists be rewritten instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavorite(favorite: FavoriteEntity)

    // ---- watch progress ----

    @Query("SELECT * FROM watch_progress ORDER BY profileId, updatedAt DESC")
    suspend fun allProgress(): List<WatchProgressEntity>

    /**
     * Portable reference (sourceId + remoteId, plus the series remoteId for
     * episodes) for a local row id.
     */
    @Query("SELECT sourceId AS sourceId, remoteId AS remoteId, NULL AS seriesRemoteId FROM channels WHERE id = :id")
    suspend fun channelRef(id: Long): ProgressRef?

    @Query("SELECT sourceId AS sourceId, remoteId AS remoteId, NULL AS seriesRemoteId FROM vod_items WHERE id = :id")
    suspend fun vodRef(id: Long): ProgressRef?

    @Query(
        "SELECT e.sourceId AS sourceId, e.remoteId AS remoteId, v.remoteId AS seriesRemoteId " +
            "FROM episodes e INNER JOIN vod_items v ON v.id = e.seriesId WHERE e.id = :id"
    )
    /**
     * Returns null when the episode's series row is missing, because of the inner join.
     */
    suspend fun episodeRef(id: Long): ProgressRef?

    @Query("SELECT id FROM vod_items WHERE sourceId = :sourceId AND kind = :kind AND remoteId = :remoteId LIMIT 1")
    suspend fun vodId(sourceId: Long, kind: ContentKind, remoteId: String): Long?

    @Query(
        "SELECT e.id FROM episodes e INNER JOIN vod_items v ON v.id = e.seriesId " +
            "WHERE e.sourceId = :sourceId AND e.remoteId = :remoteId AND v.remoteId = :seriesRemoteId LIMIT 1"
    )
    /**
     * Both the episode remoteId and its series remoteId must match.
     */
    suspend fun episodeId(sourceId: Long, remoteId: String, seriesRemoteId: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProgress(progress: WatchProgressEntity)
}
