/*
 * Room DAO for VOD items and their episodes, plus two lookups that read the per-stream userAgent
 * and referrer columns from vod_items and channels. Writes go through the upsert methods.
 * deleteStale then removes rows of one source and kind whose syncToken differs from the given one,
 * so rows not rewritten with the current token are dropped. Reads are exposed as observable Flows,
 * as PagingSources for paged lists, or as one-shot suspend calls. Most paged queries add id as a
 * final sort key, so the order is total and page boundaries stay stable.
 */
package com.elredex.core.database.dao

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.elredex.core.database.entity.EpisodeEntity
import com.elredex.core.database.entity.StreamHeaders
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.model.ContentKind
import kotlinx.coroutines.flow.Flow

@Dao
interface VodDao {

    /**
     * Inserts rows whose primary key is new and updates rows whose key already exists.
     */
    @Upsert
    suspend fun upsertAll(items: List<VodItemEntity>)

    /**
     * Has no id tiebreak, so items that share an addedAt value come back in no fixed order; limit
     * defaults to 30.
     */
    @Query("SELECT * FROM vod_items WHERE kind = :kind ORDER BY addedAt DESC LIMIT :limit")
    fun observeRecentlyAdded(kind: ContentKind, limit: Int = 30): Flow<List<VodItemEntity>>

    @Query(
        "SELECT * FROM vod_items WHERE kind = :kind " +
            "AND (:sourceId IS NULL OR sourceId = :sourceId) " +
            "ORDER BY addedAt DESC LIMIT :limit",
    )
    /**
     * A null sourceId makes the first OR branch true, so the filter is skipped; with sourceId = 3
     * only rows from source 3 remain.
     */
    fun observeRecentlyAddedFor(
        kind: ContentKind,
        sourceId: Long?,
        limit: Int = 30,
    ): Flow<List<VodItemEntity>>

    /** Newest additions, optionally pinned to one source. `:sourceId = NULL` spans all of them. */
    @Query(
        "SELECT * FROM vod_items WHERE kind = :kind " +
            "AND (:sourceId IS NULL OR sourceId = :sourceId) " +
            "ORDER BY addedAt DESC, id DESC",
    )
    fun pagingRecentlyAddedFor(kind: ContentKind, sourceId: Long?): PagingSource<Int, VodItemEntity>

    /**
     * `categoryId IS NULL OR ... NOT IN` rather than a bare `NOT IN`: with SQL's
     * NULL semantics a bare `NOT IN` would drop items that have no category
     * whenever anything is excluded.
     */
    @Query(
        "SELECT * FROM vod_items WHERE kind = :kind " +
            "AND (:sourceId IS NULL OR sourceId = :sourceId) " +
            "AND (categoryId IS NULL OR categoryId NOT IN (:excludedCategoryIds)) " +
            "ORDER BY addedAt DESC, id DESC",
    )
    /**
     * Room expands the list into one bind parameter per id; with an empty list SQLite's NOT IN ()
     * is true for every row, so nothing is excluded.
     */
    fun pagingRecentlyAddedExcludingFor(
        kind: ContentKind,
        sourceId: Long?,
        excludedCategoryIds: List<Long>,
    ): PagingSource<Int, VodItemEntity>

    /**
     * NOCASE folds ASCII case only, so "apple" sorts before "Banana".
     */
    @Query("SELECT * FROM vod_items WHERE categoryId = :categoryId ORDER BY title COLLATE NOCASE")
    fun observeByCategory(categoryId: Long): Flow<List<VodItemEntity>>

    /**
     * Offset paging: with limit 50 and offset 100 it returns rows 101–150 in title order. Equal
     * titles have no tiebreak, so such rows can shift between pages.
     */
    @Query("SELECT * FROM vod_items WHERE kind = :kind ORDER BY title COLLATE NOCASE LIMIT :limit OFFSET :offset")
    suspend fun getPage(kind: ContentKind, limit: Int, offset: Int): List<VodItemEntity>

    /** Newest additions first. `id` makes the order total, so pages don't overlap. */
    @Query("SELECT * FROM vod_items WHERE kind = :kind ORDER BY addedAt DESC, id DESC")
    fun pagingRecentlyAdded(kind: ContentKind): PagingSource<Int, VodItemEntity>

    @Query(
        "SELECT * FROM vod_items WHERE kind = :kind " +
            "AND (categoryId IS NULL OR categoryId NOT IN (:excludedCategoryIds)) " +
            "ORDER BY addedAt DESC, id DESC",
    )
    fun pagingRecentlyAddedExcluding(
        kind: ContentKind,
        excludedCategoryIds: List<Long>,
    ): PagingSource<Int, VodItemEntity>

    /**
     * id breaks ties between equal titles, which keeps paging keys consistent across loads.
     */
    @Query("SELECT * FROM vod_items WHERE categoryId = :categoryId ORDER BY title COLLATE NOCASE, id")
    fun pagingByCategory(categoryId: Long): PagingSource<Int, VodItemEntity>

    @Query("SELECT * FROM vod_items WHERE id = :id")
    suspend fun getById(id: Long): VodItemEntity?

    @Query("SELECT * FROM vod_items WHERE id = :id")
    fun observeById(id: Long): Flow<VodItemEntity?>

    @Query("SELECT COUNT(*) FROM vod_items WHERE sourceId = :sourceId")
    suspend fun countBySource(sourceId: Long): Int

    /**
     * Same count as countBySource, narrowed to one content kind.
     */
    @Query("SELECT COUNT(*) FROM vod_items WHERE sourceId = :sourceId AND kind = :kind")
    suspend fun countBySourceAndKind(sourceId: Long, kind: ContentKind): Int

    /**
     * Returns the number of deleted rows; with stored tokens 4 and 5, a call with token 5 deletes
     * only the rows holding 4.
     */
    @Query("DELETE FROM vod_items WHERE sourceId = :sourceId AND kind = :kind AND syncToken != :syncToken")
    suspend fun deleteStale(sourceId: Long, kind: ContentKind, syncToken: Long): Int

    @Upsert
    suspend fun upsertEpisodes(items: List<EpisodeEntity>)

    /**
     * Orders by season first, then episode number within each season.
     */
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY season, episode")
    fun observeEpisodes(seriesId: Long): Flow<List<EpisodeEntity>>

    /** Stream headers for a VOD row, looked up by its stream URL. */
    @Query("SELECT userAgent, referrer FROM vod_items WHERE sourceId = :sourceId AND streamUrl = :url LIMIT 1")
    suspend fun vodHeadersByUrl(sourceId: Long, url: String): StreamHeaders?

    /** Stream headers for a channel row, looked up by its stream URL. */
    @Query("SELECT userAgent, referrer FROM channels WHERE sourceId = :sourceId AND streamUrl = :url LIMIT 1")
    suspend fun channelHeadersByUrl(sourceId: Long, url: String): StreamHeaders?

    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun getEpisode(id: Long): EpisodeEntity?
}
