/*
 * Converts one stored channel row into a model whose favorite flag comes from an id set.
 */
package com.elredex.core.database.repository

import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.asModel
import com.elredex.core.model.Channel

/**
 * A null entity yields null.
 */
internal fun channelOf(entity: ChannelEntity?, ids: Set<Long>): Channel? =
    entity?.asModel()?.copy(isFavorite = entity.id in ids)
