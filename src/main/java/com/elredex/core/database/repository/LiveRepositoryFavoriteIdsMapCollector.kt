/*
 * Emits a list of ids as a set, so [1, 1, 2] becomes {1, 2}.
 */
package com.elredex.core.database.repository

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Set<Long>>.emitFavoriteIdSet(value: List<Long>) {
    emit(value.toSet())
}
