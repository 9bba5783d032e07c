/*
 * Wraps a list collector so that every channel reaching it leaves marked as a favourite.
 */
package com.elredex.core.database.repository

import com.elredex.core.model.Channel
import kotlinx.coroutines.flow.FlowCollector

/** Hands each list of favourite channels on to [downstream], every channel flagged as a favourite. */
class FavoritesCollector(
    private val downstream: FlowCollector<List<Channel>>,
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        // The flag is set whatever the incoming value was; an empty list passes on as empty.
        downstream.emit(value.map { it.copy(isFavorite = true) })
    }
}
