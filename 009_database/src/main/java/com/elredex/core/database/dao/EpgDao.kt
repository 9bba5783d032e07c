package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.elredex.core.database.entity.EpgProgramEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EpgDao {

    @Upsert
    suspend fun upsertAll(items: List<EpgProgramEntity>)

    /**
     * Call after upsertAll has written this sync's rows with the new token. Rows of this source
     * still carrying any older token are then removed. Returns the number deleted.
     */
    @Query("DELETE FROM epg_programs WHERE sourceId = :sourceId AND syncToken != :syncToken")
    suspend fun deleteStale(sourceId: Long, syncToken: Long): Int

    /**
     * Strict comparison, so a program ending exactly at before is kept.
     */
    @Query("DELETE FROM epg_programs WHERE endMs < :before")
    suspend fun deleteEndedBefore(before: Long): Int

    @Query(
        """
        SELECT * FROM epg_programs
        WHERE epgChannelId IN (:epgChannelIds) AND startMs <= :now AND endMs > :now
        """
    )
    /**
     * Half-open interval: a program ending exactly at now is not current, and the one starting at
     * now is.
     */
    suspend fun getNowPlaying(epgChannelIds: List<String>, now: Long): List<EpgProgramEntity>

    @Query(
        """
        SELECT * FROM epg_programs
        WHERE epgChannelId IN (:epgChannelIds) AND endMs > :windowStart AND startMs < :windowEnd
        ORDER BY epgChannelId, startMs
        """
    )
    /**
     * Overlap test. With a 10:00–12:00 window, 9:30–10:30 is included and one ending at 10:00 is
     * not.
     */
    suspend fun getInWindow(
        epgChannelIds: List<String>,
        windowStart: Long,
        windowEnd: Long,
    ): List<EpgProgramEntity>

    /**
     * Several channels may share an epgChannelId. GROUP BY p.id keeps one row per program. Among
     * equal start times, channels the profile favorited come first, then by sortOrder.
     */
    @Query(
        """
        SELECT
            c.id AS ch_id, c.sourceId AS ch_sourceId, c.categoryId AS ch_categoryId, c.remoteId AS ch_remoteId,
            c.name AS ch_name, c.number AS ch_number, c.logoUrl AS ch_logoUrl, c.streamUrl AS ch_streamUrl,
            c.epgChannelId AS ch_epgChannelId, c.groupTitle AS ch_groupTitle, c.catchupType AS ch_catchupType,
            c.catchupDays AS ch_catchupDays, c.catchupSource AS ch_catchupSource, c.sortOrder AS ch_sortOrder,
            c.syncToken AS ch_syncToken, c.isFavorite AS ch_isFavorite, c.favoriteOrder AS ch_favoriteOrder,
            c.isHidden AS ch_isHidden,
            p.*
        FROM epg_programs p
        INNER JOIN channels c ON c.epgChannelId = p.epgChannelId
        WHERE p.isSportEvent = 1 AND p.endMs > :now AND p.startMs < :until AND c.isHidden = 0
        GROUP BY p.id
        ORDER BY p.startMs,
            EXISTS(SELECT 1 FROM favorites fav WHERE fav.channelId = c.id AND fav.profileId = :profileId) DESC, c.sortOrder
        LIMIT :limit
        """
    )
    fun observeSportEvents(
        now: Long,
        until: Long,
        limit: Int = 30,
        profileId: Long = 1L,
    ): Flow<List<ChannelProgramRow>>

    /**
     * Only programs lying wholly inside from..to; ones crossing either edge are left out.
     */
    @Query("SELECT * FROM epg_programs WHERE epgChannelId = :epgChannelId AND startMs >= :from AND endMs <= :to ORDER BY startMs")
    suspend fun getForChannelBetween(epgChannelId: String, from: Long, to: Long): List<EpgProgramEntity>

    @Query("SELECT * FROM epg_programs WHERE id = :id")
    suspend fun getById(id: Long): EpgProgramEntity?

    @Query("SELECT COUNT(*) FROM epg_programs")
    suspend fun count(): Int

    /**
     * endMs > from includes the program airing at from, not just later ones.
     */
    @Query("SELECT * FROM epg_programs WHERE epgChannelId = :epgChannelId AND endMs > :from ORDER BY startMs LIMIT :limit")
    fun observeUpcomingForChannel(epgChannelId: String, from: Long, limit: Int = 20): Flow<List<EpgProgramEntity>>
}
