package com.elredex.core.database.repository

import com.elredex.core.database.dao.CategoryDao
import com.elredex.core.database.dao.ChannelDao
import com.elredex.core.database.dao.EpgDao
import com.elredex.core.database.dao.FavoriteDao
import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.asModel
import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.ChannelProgram
import com.elredex.core.model.ContentKind
import com.elredex.core.model.EpgProgram
import com.elredex.core.model.WidgetUpdater
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/**
 * Live-TV data read from the local database. Favorites are scoped to [activeProfile]; channel and
 * category lists are limited to the source chosen by [activeSource] (null means all sources).
 */
@Singleton
class LiveRepository @Inject constructor(
    private val categoryDao: CategoryDao,
    private val channelDao: ChannelDao,
    internal val epgDao: EpgDao,
    internal val favoriteDao: FavoriteDao,
    private val activeProfile: ActiveProfileIdSource,
    private val activeSource: ActiveSourceIdSource = ActiveSourceIdSource.All,
    private val widgetUpdater: WidgetUpdater = WidgetUpdater.None,
) {
    /**
     * Repeated equal ids are dropped so flatMapLatest does not restart the DAO subscriptions.
     */
    private val profileId: Flow<Long> = activeProfile.activeProfileId.distinctUntilChanged()

    /**
     * Repeated equal source ids are dropped so combine does not re-filter unchanged lists.
     */
    internal val sourceFilter: Flow<Long?> = activeSource.activeSourceId.distinctUntilChanged()

    // Keeps only channels of the active source; a null source id lets every channel through.
    private fun inActiveSource(src: Flow<List<Channel>>): Flow<List<Channel>> =
        combine(src, sourceFilter) { list, active ->
            if (active == null) list else list.filter { it.sourceId == active }
        }

    /** Ids of the active profile's favorite channels, re-emitted when favorites change. */
    fun favoriteIds(): Flow<Set<Long>> =
        profileId.flatMapLatest { pid ->
            favoriteDao.observeIds(pid)
        }.map { it.toHashSet() }

    // Maps DB rows to models carrying the active profile's favorite flag.
    private fun withFavorites(src: Flow<List<ChannelEntity>>): Flow<List<Channel>> =
        combine(src, favoriteIds()) { channels, favIds ->
            channels.map { it.asModel().copy(isFavorite = it.id in favIds) }
        }

    /** Categories of the active source (every source when none is active). */
    fun categories(kind: ContentKind = ContentKind.LIVE, includeHidden: Boolean = false): Flow<List<Category>> =
        combine(categoryDao.observeByKind(kind, includeHidden), sourceFilter) { list, active -> categoriesOf(list, active) }

    /** Set of PIN-locked category ids, re-emitted when any category's lock changes. */
    fun lockedCategoryIds(): Flow<Set<Long>> =
        categoryDao.observeLockedIds().map { it.toHashSet() }

    /** Channels in a category, with the favorite flag. */
    fun channels(categoryId: Long): Flow<List<Channel>> = withFavorites(channelDao.observeByCategory(categoryId))

    /** Visible channels of the active source, with the favorite flag. */
    fun visibleChannels(): Flow<List<Channel>> = inActiveSource(withFavorites(channelDao.observeVisible()))

    /** Favorite channels of the active profile, limited to the active source. */
    fun favorites(): Flow<List<Channel>> =
        inActiveSource(
            profileId.flatMapLatest { pid -> favoriteDao.observeChannels(pid) }
                .map { list -> list.map { it.asModel().copy(isFavorite = true) } }
        )

    /**
     * Emits null while the channel row is absent, and re-emits when the favorite set changes.
     */
    fun channel(id: Long): Flow<Channel?> =
        combine(channelDao.observeById(id), favoriteIds()) { channel, favIds ->
            channel?.let { it.asModel().copy(isFavorite = it.id in favIds) }
        }

    /** One-shot fetch of a channel with the active profile's favorite flag. */
    suspend fun getChannel(id: Long): Channel? =
        channelDao.getById(id)?.let { entity ->
            entity.asModel().copy(isFavorite = entity.id in favoriteIds().first())
        }

    /** The channel with the lowest sort order matching an EPG channel id. */
    suspend fun channelForEpgId(epgChannelId: String): Channel? =
        channelDao.getByEpgIds(listOf(epgChannelId)).minByOrNull { it.sortOrder }?.asModel()

    /** Other channels sharing [channel]'s EPG id, with distinct non-blank stream URLs differing from its own. */
    suspend fun alternativesFor(channel: Channel, limit: Int = MAX_ALTERNATIVES): List<Channel> {
        // A null, empty or whitespace-only EPG id returns an empty list without a query.
        val epgId = channel.epgChannelId?.trim()?.takeIf { it.isNotEmpty() } ?: return emptyList()
        // Asks the DAO for twice the limit because blank, same-URL and duplicate-URL rows are
        // dropped afterwards. A limit of 5 asks for 10, and the result can still be shorter than
        // 5.
        return channelDao.alternativesFor(epgId, channel.id, channel.sourceId, limit * 2)
            .map { it.asModel() }
            .filter { it.streamUrl.isNotBlank() && it.streamUrl != channel.streamUrl }
            .distinctBy { it.streamUrl }
            .take(limit)
    }

    /** Toggles favorite for the active profile and notifies the widget updater; false if the channel is missing. */
    suspend fun toggleFavorite(channelId: Long): Boolean {
        // A missing channel returns false before any favorite row is written or the widget is
        // notified.
        if (channelDao.getById(channelId) == null) return false
        // The profile is read once at call time, so the toggle applies to the profile active at
        // that moment.
        val isFavorite = favoriteDao.toggle(profileId.first(), channelId)
        widgetUpdater.favoritesChanged()
        return isFavorite
    }

    /** Hides/unhides a single channel and notifies the widget updater. */
    suspend fun setChannelHidden(channelId: Long, hidden: Boolean) {
        // The widget is notified only after the write returns.
        channelDao.setHidden(channelId, hidden)
        widgetUpdater.favoritesChanged()
    }

    /** Renames a category; a blank name clears the custom name. */
    suspend fun renameCategory(id: Long, name: String?) {
        // Whitespace-only names are stored as null, just like blank ones.
        categoryDao.rename(id, name?.trim()?.takeIf { it.isNotEmpty() })
    }

    /** Hides/unhides a category and notifies the widget updater. */
    suspend fun setCategoryHidden(id: Long, hidden: Boolean) {
        // The widget is notified only after the write returns.
        categoryDao.setHidden(id, hidden)
        widgetUpdater.favoritesChanged()
    }

    /** Sets/clears a per-category PIN lock and notifies the widget updater. */
    suspend fun setCategoryLocked(id: Long, locked: Boolean) {
        // The widget is notified only after the write returns.
        categoryDao.setLocked(id, locked)
        widgetUpdater.favoritesChanged()
    }

    suspend fun reorderCategories(orderedIds: List<Long>) {
        categoryDao.applyOrder(orderedIds)
    }

    // -- EPG ------------------------------------------------------------

    /** Programs overlapping the window for the given channels, grouped by EPG channel id. */
    suspend fun programsInWindow(
        epgChannelIds: List<String>,
        startMs: Long,
        endMs: Long,
    ): Map<String, List<EpgProgram>> {
        // An empty list returns at once, so no query is built with an empty IN-list.
        if (epgChannelIds.isEmpty()) return emptyMap()
        // Ids are de-duplicated before chunking so no id is queried twice across chunks. Each
        // chunk is one query, so 2000 distinct ids run 3 queries of 900, 900 and 200.
        return epgChannelIds.distinct()
            .chunked(MAX_SQL_ARGS)
            .flatMap { ids -> epgDao.getInWindow(ids, startMs, endMs) }
            .map { it.asModel() }
            .groupBy { it.epgChannelId }
    }

    /** Current program per EPG channel id; channels without one are absent. */
    suspend fun nowPlaying(epgChannelIds: List<String>, nowMs: Long): Map<String, EpgProgram> {
        // An empty list returns at once, so no query is built with an empty IN-list.
        if (epgChannelIds.isEmpty()) return emptyMap()
        // If one EPG id has several current rows across the results, associate keeps the last one.
        return epgChannelIds.distinct()
            .chunked(MAX_SQL_ARGS)
            .flatMap { ids -> epgDao.getNowPlaying(ids, nowMs) }
            .associate { it.epgChannelId to it.asModel() }
    }

    fun upcoming(epgChannelId: String, fromMs: Long, limit: Int = 20): Flow<List<EpgProgram>> =
        epgDao.observeUpcomingForChannel(epgChannelId, fromMs, limit).map { list -> list.map { it.asModel() } }

    suspend fun pastPrograms(epgChannelId: String, fromMs: Long, toMs: Long): List<EpgProgram> =
        epgDao.getForChannelBetween(epgChannelId, fromMs, toMs).map { it.asModel() }

    suspend fun program(id: Long): EpgProgram? = epgDao.getById(id)?.asModel()

    // -- Sport events -----------------------------------------------------

    /**
     * Upcoming sports programs starting within [horizonMs] of [nowMs], limited to the active source,
     * with each channel flagged by the active profile's favorites.
     */
    fun sportEvents(nowMs: Long, horizonMs: Long, limit: Int = 30): Flow<List<ChannelProgram>> =
        profileId.flatMapLatest { pid ->
            combine(
                epgDao.observeSportEvents(nowMs, nowMs + horizonMs, limit, pid),
                favoriteDao.observeIds(pid),
                sourceFilter,
            ) { rows, ids, active ->
                val fav = ids.toSet()
                // The source filter runs after the DAO has applied limit, so fewer than limit rows
                // can come back when another source is active.
                rows.filter { active == null || it.channel.sourceId == active }
                    .map {
                        ChannelProgram(
                            channel = it.channel.asModel().copy(isFavorite = it.channel.id in fav),
                            program = it.program.asModel(),
                        )
                    }
            }
        }

    companion object {
        // Chunk size for IN-lists, kept below SQLite's bound-variable limit.
        private const val MAX_SQL_ARGS = 900
        /**
         * This is the default limit for alternativesFor.
         */
        const val MAX_ALTERNATIVES = 5
    }
}
