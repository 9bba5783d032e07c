/*
 * Turns each emitted list of category ids into a set, dropping duplicates, and forwards it
 * downstream.
 */
package com.elredex.core.database.repository

import kotlinx.coroutines.flow.FlowCollector

class LockedCategoryIdsCollector(
    private val downstream: FlowCollector<Set<Long>>,
) : FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        downstream.emit(value.toSet())
    }
}
