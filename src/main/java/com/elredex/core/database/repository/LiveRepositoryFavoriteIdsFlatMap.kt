/*
 * Forwards the DAO's favorite id lists for one id into a collector.
 */
package com.elredex.core.database.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * emitAll suspends here until the DAO flow finishes.
 */
private suspend fun LiveRepository.emitFavoriteIds(collector: FlowCollector<List<Long>>, id: Long) {
    collector.emitAll(favoriteDao.observeIds(id))
}
