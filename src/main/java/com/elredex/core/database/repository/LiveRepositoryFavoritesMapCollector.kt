/*
 * Emits stored channel rows as channel models marked as favorites.
 */
package com.elredex.core.database.repository

import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.asModel
import com.elredex.core.model.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Every model is flagged favorite without any id lookup, unlike channelOf, which checks each id
 * against a set.
 */
private suspend fun FlowCollector<List<Channel>>.emitFavoriteChannelList(value: List<ChannelEntity>) {
    emit(value.map { it.asModel().copy(isFavorite = true) })
}
