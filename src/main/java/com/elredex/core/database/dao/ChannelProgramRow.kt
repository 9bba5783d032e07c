package com.elredex.core.database.dao

import androidx.room.Embedded
import com.elredex.core.database.entity.ChannelEntity
import com.elredex.core.database.entity.EpgProgramEntity

/** A channel joined with one programme; the channel's columns carry the `ch_` prefix. */
data class ChannelProgramRow(
    @Embedded(prefix = "ch_") val channel: ChannelEntity,
    @Embedded val program: EpgProgramEntity,
)
