package com.elredex.core.database.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.elredex.core.database.entity.EpisodeEntity
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.model.ContentKind
import kotlinx.coroutines.flow.Flow

@Dao
interface VodDao {

    /**
     * Inserts new rows and replaces existing ones with the same primary key, so a repeated sync
     * overwrites rather than duplicates.
     */
    @Upsert
    suspend fun upsertAll(items: List<VodItemEntity>)

    @Query("SELECT * FROM vod_items WHERE kind = :kind ORDER BY addedAt DESC LIMIT :limit")
    fun observeRecentlyAdded(kind: ContentKind, limit: Int = 30): Flow<List<VodItemEntity>>

    /** Same as [observeRecentlyAdded] but scoped to a single source (or all providers if null). */
    @Query("SELECT * FROM vod_items WHERE kind = :kind AND (:sourceId IS NULL OR sourceId = :sourceId) ORDER BY addedAt DESC LIMIT :limit")
    fun observeRecentlyAddedFor(kind: ContentKind, sourceId: Long?, limit: Int = 30): Flow<List<VodItemEntity>>

    /**
     * Paged "all titles of [kind]", scoped to [sourceId]
     * (or all providers when null). Newest first, ties broken by id.
     */
    @Query(
        "SELECT * FROM vod_items " +
            "WHERE kind = :kind AND (:sourceId IS NULL OR sourceId = :sourceId) " +
            "ORDER BY addedAt DESC, id DESC",
    )
    /**
     * Passing a null sourceId makes the first OR branch true, so every source matches. The id
     * tiebreak gives rows with equal addedAt a fixed order, so page boundaries neither repeat nor
     * skip items.
     */
    fun pagingRecentlyAddedFor(kind: ContentKind, sourceId: Long?): PagingSource<Int, VodItemEntity>

    /**
     * Same as [pagingRecentlyAddedFor] but excludes items whose categoryId is in
     * [excludedCategoryIds].
     */
    @Query(
        "SELECT * FROM vod_items " +
            "WHERE kind = :kind AND (:sourceId IS NULL OR sourceId = :sourceId) " +
            "AND (categoryId IS NULL OR categoryId NOT IN (:excludedCategoryIds)) " +
            "ORDER BY addedAt DESC, id DESC",
    )
    /**
     * The explicit "categoryId IS NULL" keeps uncategorized items. NULL NOT IN (...) is never true
     * in SQL, so without it those items would vanish.
     */
    fun pagingRecentlyAddedExcludingFor(
        kind: ContentKind,
        sourceId: Long?,
        excludedCategoryIds: List<Long>,
    ): PagingSource<Int, VodItemEntity>

    @Query("SELECT * FROM vod_items WHERE categoryId = :categoryId ORDER BY title COLLATE NOCASE")
    fun observeByCategory(categoryId: Long): Flow<List<VodItemEntity>>

    @Query("SELECT * FROM vod_items WHERE kind = :kind ORDER BY title COLLATE NOCASE LIMIT :limit OFFSET :offset")
    suspend fun getPage(kind: ContentKind, limit: Int, offset: Int): List<VodItemEntity>

    // ---- Paged queries: "recently added" + per-category ----

    /** Recent items of [kind], newest first, ties broken by id. */
    @Query("SELECT * FROM vod_items WHERE kind = :kind ORDER BY addedAt DESC, id DESC")
    fun pagingRecentlyAdded(kind: ContentKind): PagingSource<Int, VodItemEntity>

    /** Same as [pagingRecentlyAdded] but excludes items whose category is hidden. */
    @Query(
        "SELECT * FROM vod_items WHERE kind = :kind " +
            "AND (categoryId IS NULL OR categoryId NOT IN (:excludedCategoryIds)) " +
            "ORDER BY addedAt DESC, id DESC",
    )
    fun pagingRecentlyAddedExcluding(
        kind: ContentKind,
        excludedCategoryIds: List<Long>,
    ): PagingSource<Int, VodItemEntity>

    /** Items in a category, A→Z, ties broken by id. */
    @Query("SELECT * FROM vod_items WHERE categoryId = :categoryId ORDER BY title COLLATE NOCASE, id")
    fun pagingByCategory(categoryId: Long): PagingSource<Int, VodItemEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM vod_items WHERE id = :id")
    suspend fun getById(id: Long): VodItemEntity?

    @Query("SELECT * FROM vod_items WHERE id = :id")
    fun observeById(id: Long): Flow<VodItemEntity?>

    @Query("SELECT COUNT(*) FROM vod_items WHERE sourceId = :sourceId")
    suspend fun countBySource(sourceId: Long): Int

    @Query("SELECT COUNT(*) FROM vod_items WHERE sourceId = :sourceId AND kind = :kind")
    suspend fun countBySourceAndKind(sourceId: Long, kind: ContentKind): Int

    /**
     * Removes this source's rows of this kind not stamped with the current syncToken. Run it after
     * upserting the whole sync batch, or rows just fetched get dropped. Returns the number
     * deleted.
     */
    @Query("DELETE FROM vod_items WHERE sourceId = :sourceId AND kind = :kind AND syncToken != :syncToken")
    suspend fun deleteStale(sourceId: Long, kind: ContentKind, syncToken: Long): Int

    @Upsert
    suspend fun upsertEpisodes(items: List<EpisodeEntity>)

    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY season, episode")
    fun observeEpisodes(seriesId: Long): Flow<List<EpisodeEntity>>

    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun getEpisode(id: Long): EpisodeEntity?
}
