/*
 * Keeps only the channel-program rows from the active source and turns them into models, marking a
 * channel as favorite when its id appears among the given ids.
 */
package com.elredex.core.database.repository

import com.elredex.core.database.dao.ChannelProgramRow
import com.elredex.core.database.entity.asModel
import com.elredex.core.model.ChannelProgram

internal class SportEventsCombiner {
    suspend operator fun invoke(
        rows: List<ChannelProgramRow>,
        ids: List<Long>,
        sid: Long?,
    ): List<ChannelProgram> {
        // A set gives one quick lookup per row, and duplicate ids collapse into one.
        val fav = ids.toSet()
        // A null sid keeps every row.
        return rows
            .filter { sid == null || it.channel.sourceId == sid }
            .map { row ->
                ChannelProgram(
                    channel = row.channel.asModel().copy(
                        isFavorite = fav.contains(row.channel.id),
                    ),
                    program = row.program.asModel(),
                )
            }
    }
}
