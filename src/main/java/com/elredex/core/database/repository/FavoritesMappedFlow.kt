package com.elredex.core.database.repository

import com.elredex.core.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each list emitted by [source] through a [FavoritesCollector] into the downstream collector. */
class FavoritesMappedFlow(private val source: Flow<List<Channel>>) : Flow<List<Channel>> {
    /**
     * Each collect call collects source again through a new FavoritesCollector, so no collector
     * state is shared.
     */
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        source.collect(FavoritesCollector(collector))
    }
}
