/*
 * Each search is a raw SQL string that joins an FTS table to its content table by rowid and then
 * filters further. Parameters are bound by position: the MATCH text first, then the two slots of
 * the source filter, then an optional kind, and the limit last. The two binding helpers keep these
 * indices in step with the placeholders.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.RawQuery
import androidx.room.RoomRawQuery
import androidx.sqlite.SQLiteStatement
import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.EpgProgramEntity
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.model.ContentKind

/**
 * Full-text search over the FTS5 tables of [com.elredex.core.database.fts.FtsSchema]. Those tables
 * are no Room entities, so the queries run through raw hooks. [fts] is an FTS5 MATCH expression
 * (see TextNormalizer.toFtsQuery); a null [sourceId] searches every source.
 */
@Dao
abstract class SearchDao {
    @RawQuery
    protected abstract suspend fun rawChannels(query: RoomRawQuery): List<ChannelEntity>

    @RawQuery
    protected abstract suspend fun rawPrograms(query: RoomRawQuery): List<EpgProgramEntity>

    @RawQuery
    protected abstract suspend fun rawVod(query: RoomRawQuery): List<VodItemEntity>

    /** Visible channels, best match first. */
    suspend fun searchChannels(fts: String, limit: Int, sourceId: Long?): List<ChannelEntity> = rawChannels(
        RoomRawQuery(
            "SELECT c.* FROM channel_fts JOIN channels c ON c.id = channel_fts.rowid " +
                "WHERE channel_fts MATCH ? AND c.isHidden = 0 AND (? IS NULL OR c.sourceId = ?) " +
                "ORDER BY channel_fts.rank LIMIT ?",
        ) { it.bindSearch(fts, sourceId, limit) },
    )

    /** Programmes that have not ended at [nowMs], soonest first. */
    suspend fun searchPrograms(fts: String, nowMs: Long, limit: Int, sourceId: Long?): List<EpgProgramEntity> = rawPrograms(
        RoomRawQuery(
            "SELECT p.* FROM epg_program_fts JOIN epg_programs p ON p.id = epg_program_fts.rowid " +
                "WHERE epg_program_fts MATCH ? AND p.endMs > ? AND (? IS NULL OR p.sourceId = ?) " +
                "ORDER BY p.startMs LIMIT ?",
        ) { stmt ->
            stmt.bindText(1, fts)
            // The programme query binds its own slots: 2 is nowMs, bindSource fills 3 and 4, so
            // the limit goes to 5.
            stmt.bindLong(2, nowMs)
            stmt.bindSource(3, sourceId)
            stmt.bindLong(5, limit.toLong())
        },
    )

    /** Movies or series, best match first. */
    suspend fun searchVod(fts: String, kind: ContentKind, limit: Int, sourceId: Long?): List<VodItemEntity> = rawVod(
        RoomRawQuery(
            "SELECT v.* FROM vod_fts JOIN vod_items v ON v.id = vod_fts.rowid " +
                "WHERE vod_fts MATCH ? AND (? IS NULL OR v.sourceId = ?) AND v.kind = ? " +
                "ORDER BY vod_fts.rank LIMIT ?",
        ) { stmt ->
            stmt.bindSearch(fts, sourceId, limit, kind.name)
        },
    )

    /**
     * For channels: fts goes to 1, the source to 2 and 3, and the limit to 4. With a kind, as for
     * VOD, the kind takes 4 and the limit moves to 5.
     */
    private fun SQLiteStatement.bindSearch(fts: String, sourceId: Long?, limit: Int, kind: String? = null) {
        bindText(1, fts)
        bindSource(2, sourceId)
        var next = 4
        if (kind != null) bindText(next++, kind)
        bindLong(next, limit.toLong())
    }

    /** Binds the source filter `(? IS NULL OR sourceId = ?)` starting at [index]. */
    private fun SQLiteStatement.bindSource(index: Int, sourceId: Long?) {
        // Both slots are always bound. With no source both are null, so `? IS NULL` holds for
        // every row; with an id the first slot is not null and the second does the comparison.
        if (sourceId == null) {
            bindNull(index)
            bindNull(index + 1)
        } else {
            bindLong(index, sourceId)
            bindLong(index + 1, sourceId)
        }
    }
}
