/*
 * Forwards the DAO's favorite channel rows for one id into a collector.
 */
package com.elredex.core.database.repository

import com.elredex.core.database.entity.ChannelEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * emitAll suspends while the DAO flow is collected.
 */
private suspend fun LiveRepository.emitFavoriteChannels(collector: FlowCollector<List<ChannelEntity>>, id: Long) {
    collector.emitAll(favoriteDao.observeChannels(id))
}
