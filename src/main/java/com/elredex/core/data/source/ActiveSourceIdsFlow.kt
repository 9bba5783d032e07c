/*
 * Wraps a flow of summary-row lists as a flow of id sets; each collect re-collects upstream
 * through ActiveSourceIdsCollector.
 */
package com.elredex.core.data.source

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.elredex.core.database.dao.SourceSummaryRow

class ActiveSourceIdsFlow(
    private val upstream: Flow<List<SourceSummaryRow>>,
) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        upstream.collect(ActiveSourceIdsCollector(collector))
    }
}
