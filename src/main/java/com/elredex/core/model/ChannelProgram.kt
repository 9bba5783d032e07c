/*
 * Bundles a Channel and an EpgProgram into one value that kotlinx.serialization can encode.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelProgram(
    val channel: Channel,
    val program: EpgProgram,
)
