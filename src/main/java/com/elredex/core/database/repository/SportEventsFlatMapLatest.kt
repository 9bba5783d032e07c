package com.elredex.core.database.repository

import com.elredex.core.model.ChannelProgram
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * For a profile id, emits the sport events between [nowMs] and [nowMs] + [horizonMs] (at most
 * [limit]), combined with the profile's favorite ids and the active source filter.
 */
class SportEventsFlatMapLatest(
    private val repository: LiveRepository,
    private val nowMs: Long,
    private val horizonMs: Long,
    private val limit: Int,
) {
    suspend operator fun invoke(
        collector: FlowCollector<List<ChannelProgram>>,
        pid: Long,
    ) {
        val combiner = SportEventsCombiner()
        // combine emits only after all three flows have emitted once, then recomputes from the
        // latest values on any change.
        val junction = combine(
            repository.epgDao.observeSportEvents(
                nowMs,
                nowMs + horizonMs,
                limit,
                pid,
            ),
            repository.favoriteDao.observeIds(pid),
            repository.sourceFilter,
        ) { rows, ids, sid -> combiner(rows, ids, sid) }
        collector.emitAll(junction)
    }
}
