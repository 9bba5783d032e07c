package com.elredex.core.database.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the set of locked category ids, built from each list emitted by [source].
 */
class LockedCategoryIdsFlow(private val source: Flow<List<Long>>) : Flow<Set<Long>> {
    /**
     * Each collect starts its own collection of source and emits one set per list.
     */
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        source.collect(LockedCategoryIdsCollector(collector))
    }
}
