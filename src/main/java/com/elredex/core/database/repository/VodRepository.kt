/*
 * Turns stored VOD catalog rows and per-profile watch progress into domain models, mostly as flows
 * that re-emit on each database emission. The active source is the only state the methods share.
 * recentlyAdded follows its changes live, dropping repeated ids and switching to the newest query.
 * pagingSource reads the current id once, so seeing another source needs a new paging source.
 */
package com.elredex.core.database.repository

import androidx.paging.PagingSource
import com.elredex.core.database.dao.VodDao
import com.elredex.core.database.dao.WatchProgressDao
import com.elredex.core.database.entity.EpisodeEntity
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.database.entity.asModel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.Episode
import com.elredex.core.model.VodItem
import com.elredex.core.model.WatchProgress
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/**
 * Reads for VOD (movies, series, episodes) and the per-profile watch progress.
 */
@Singleton
class VodRepository @Inject constructor(
    private val vodDao: VodDao,
    private val progressDao: WatchProgressDao,
    private val activeSource: ActiveSourceIdSource = ActiveSourceIdSource.All,
) {
    /** Recently added items of [kind] for the active source; re-queried when the source changes. */
    fun recentlyAdded(kind: ContentKind, limit: Int = 30): Flow<List<VodItem>> =
        activeSource.activeSourceId
            .distinctUntilChanged()
            .flatMapLatest { sourceId -> vodDao.observeRecentlyAddedFor(kind, sourceId, limit) }
            .map { it.map(VodItemEntity::asModel) }

    /**
     * Unlike recentlyAdded, this query is passed only the category id, not the active source.
     */
    fun byCategory(categoryId: Long): Flow<List<VodItem>> =
        vodDao.observeByCategory(categoryId).map { it.map(VodItemEntity::asModel) }

    /**
     * Hands back raw entities rather than models, so mapping to VodItem is left to the paging
     * consumer.
     */
    fun pagingSource(query: VodPageQuery): PagingSource<Int, VodItemEntity> = when (query) {
        // No exclusions -> the plain query.
        is VodPageQuery.RecentlyAdded ->
            if (query.excludedCategoryIds.isEmpty()) {
                // An empty exclusion set takes this plain query, rather than passing an empty list
                // to the excluding one.
                vodDao.pagingRecentlyAddedFor(query.kind, activeSource.currentSourceId)
            } else {
                // The set is turned into a list for the DAO call; its order follows the set's
                // iteration order.
                vodDao.pagingRecentlyAddedExcludingFor(
                    query.kind,
                    activeSource.currentSourceId,
                    query.excludedCategoryIds.toList(),
                )
            }
        is VodPageQuery.InCategory -> vodDao.pagingByCategory(query.categoryId)
    }

    /**
     * Emits null whenever no item row is returned for the id.
     */
    fun item(id: Long): Flow<VodItem?> = vodDao.observeById(id).map { it?.asModel() }

    /**
     * One-shot suspend read of the same item that item observes as a flow.
     */
    suspend fun getItem(id: Long): VodItem? = vodDao.getById(id)?.asModel()

    fun episodes(seriesId: Long): Flow<List<Episode>> =
        vodDao.observeEpisodes(seriesId).map { it.map(EpisodeEntity::asModel) }

    suspend fun getEpisode(id: Long): Episode? = vodDao.getEpisode(id)?.asModel()

    /** Items for the "Continue watching" row. */
    fun continueWatching(profileId: Long, limit: Int = 20): Flow<List<WatchProgress>> =
        progressDao.observeContinueWatching(profileId, limit).map { it.map(WatchProgressEntity::asModel) }

    /** Progress for the given content keys, keyed by content key. */
    fun progressFor(profileId: Long, keys: List<String>): Flow<Map<String, WatchProgress>> =
        progressDao.observeByKeys(profileId, keys).map { rows ->
            rows.associate { it.contentKey to it.asModel() }
        }

    /**
     * The profile id goes with the key, so the removal is asked for that profile's progress only.
     */
    suspend fun removeProgress(profileId: Long, key: String) {
        progressDao.delete(profileId, key)
    }
}
