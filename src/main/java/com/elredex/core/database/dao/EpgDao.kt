/*
 * Room DAO for stored programme-guide rows. A sync writes rows with upsertAll, then deleteStale
 * drops that source's rows whose syncToken differs from the new one, and deleteEndedBefore prunes
 * by end time. Reads pick rows by guide channel id and time, either once through suspend calls or
 * as Flows that Room re-runs when the tables change.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.elredex.core.database.entity.EpgProgramEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EpgDao {
    /**
     * Inserts new rows and updates rows whose primary key already exists.
     */
    @Upsert
    suspend fun upsertAll(items: List<EpgProgramEntity>)

    /**
     * Call after upsertAll with the token used for that sync, so only rows not rewritten in it are
     * removed. Returns the number deleted.
     */
    @Query("DELETE FROM epg_programs WHERE sourceId = :sourceId AND syncToken != :syncToken")
    suspend fun deleteStale(sourceId: Long, syncToken: Long): Int

    /**
     * The comparison is strict, so a programme ending exactly at before is kept.
     */
    @Query("DELETE FROM epg_programs WHERE endMs < :before")
    suspend fun deleteEndedBefore(before: Long): Int

    /**
     * Overlap test: a 10:00–11:00 programme matches a 10:30–12:00 window because 11:00 > 10:30 and
     * 10:00 < 12:00. A programme that only touches an edge does not match.
     */
    @Query(
        """
        SELECT * FROM epg_programs
        WHERE epgChannelId IN (:epgChannelIds) AND endMs > :windowStart AND startMs < :windowEnd
        ORDER BY epgChannelId, startMs
        """,
    )
    suspend fun getInWindow(epgChannelIds: List<String>, windowStart: Long, windowEnd: Long): List<EpgProgramEntity>

    @Query(
        """
        SELECT * FROM epg_programs
        WHERE epgChannelId IN (:epgChannelIds) AND startMs <= :now AND endMs > :now
        """,
    )
    /**
     * Start is inclusive and end exclusive, so at a boundary instant only the programme that is
     * starting matches.
     */
    suspend fun getNowPlaying(epgChannelIds: List<String>, now: Long): List<EpgProgramEntity>

    @Query("SELECT * FROM epg_programs WHERE id = :id")
    suspend fun getById(id: Long): EpgProgramEntity?

    @Query("SELECT COUNT(*) FROM epg_programs WHERE sourceId = :sourceId")
    suspend fun countBySource(sourceId: Long): Int
    @Query("SELECT COUNT(*) FROM epg_programs")
    suspend fun count(): Int

    // Sport events with their channel; channels favourited in the given profile come first at equal start times.
    @Query(
        """
        SELECT
            c.id AS ch_id, c.sourceId AS ch_sourceId, c.categoryId AS ch_categoryId, c.remoteId AS ch_remoteId,
            c.name AS ch_name, c.number AS ch_number, c.logoUrl AS ch_logoUrl, c.streamUrl AS ch_streamUrl,
            c.epgChannelId AS ch_epgChannelId, c.groupTitle AS ch_groupTitle, c.catchupType AS ch_catchupType,
            c.catchupDays AS ch_catchupDays, c.catchupSource AS ch_catchupSource, c.sortOrder AS ch_sortOrder,
            c.syncToken AS ch_syncToken, c.isFavorite AS ch_isFavorite, c.favoriteOrder AS ch_favoriteOrder,
            c.isHidden AS ch_isHidden, c.userAgent AS ch_userAgent, c.referrer AS ch_referrer,
            p.*
        FROM epg_programs p
        INNER JOIN channels c ON c.epgChannelId = p.epgChannelId
        WHERE p.isSportEvent = 1 AND p.endMs > :now AND p.startMs < :until AND c.isHidden = 0
        GROUP BY p.id
        ORDER BY p.startMs,
            EXISTS(SELECT 1 FROM favorites fav WHERE fav.channelId = c.id AND fav.profileId = :profileId) DESC, c.sortOrder
        LIMIT :limit
        """,
    )
    /**
     * GROUP BY p.id returns a programme once even when several visible channels share its
     * epgChannelId. The ch_ aliases keep the channel columns apart from the p.* columns.
     */
    fun observeSportEvents(
        now: Long,
        until: Long,
        limit: Int = 30,
        profileId: Long = 1L,
    ): Flow<List<ChannelProgramRow>>

    @Query("SELECT * FROM epg_programs WHERE epgChannelId = :epgChannelId AND endMs > :from ORDER BY startMs LIMIT :limit")
    fun observeUpcomingForChannel(epgChannelId: String, from: Long, limit: Int = 20): Flow<List<EpgProgramEntity>>

    /**
     * Only programmes lying wholly inside from..to are returned, whereas getInWindow also returns
     * ones that overlap an edge.
     */
    @Query("SELECT * FROM epg_programs WHERE epgChannelId = :epgChannelId AND startMs >= :from AND endMs <= :to ORDER BY startMs")
    suspend fun getForChannelBetween(epgChannelId: String, from: Long, to: Long): List<EpgProgramEntity>
}
