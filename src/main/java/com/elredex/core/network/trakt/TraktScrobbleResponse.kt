/*
 * Serializable scrobble response whose fields all default to null when absent; id and progress are
 * decoded by the custom FlexibleLongSerializer and FlexibleDoubleSerializer instead of the
 * built-in number decoding.
 */
package com.elredex.core.network.trakt

import com.elredex.core.network.json.FlexibleDoubleSerializer
import com.elredex.core.network.json.FlexibleLongSerializer
import kotlinx.serialization.Serializable

@Serializable
data class TraktScrobbleResponse(
    @Serializable(with = FlexibleLongSerializer::class)
    val id: Long? = null,
    val action: String? = null,
    @Serializable(with = FlexibleDoubleSerializer::class)
    val progress: Double? = null
)
