/*
 * Forwards each list of summary rows downstream as the set of their ids.
 */
package com.elredex.core.data.source

import com.elredex.core.database.dao.SourceSummaryRow
import kotlinx.coroutines.flow.FlowCollector

class ActiveSourceIdsCollector(
    private val downstream: FlowCollector<Set<Long>>,
) : FlowCollector<List<SourceSummaryRow>> {
    override suspend fun emit(value: List<SourceSummaryRow>) {
        // Duplicate ids collapse to one entry, and an empty list emits an empty set.
        downstream.emit(value.map { it.id }.toSet())
    }
}
