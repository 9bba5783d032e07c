package com.elredex.core.network.trakt

import com.elredex.core.network.json.FlexibleIntSerializer
import kotlinx.serialization.Serializable

/**
 * Both counts are optional, so an object with only one side still parses.
 */
@Serializable
data class TraktCounts(
    // Int? so a response lacking one side still parses; read with a lenient serializer
    // instead of a plain Int field.
    @Serializable(with = FlexibleIntSerializer::class)
    val movies: Int? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    val episodes: Int? = null,
)
