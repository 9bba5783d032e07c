package com.elredex.core.network.plex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The JSON root of every Plex answer. */
@Serializable
data class PlexEnvelope(
    @SerialName("MediaContainer") val container: PlexMediaContainer = PlexMediaContainer(),
)
