package com.elredex.core.network.stremio

import com.elredex.core.network.json.FlexibleBooleanSerializer
import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.flexString
import com.elredex.core.network.json.get
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * requestHeaders keeps only entries whose value flexString turns into a string. A missing
 * proxyHeaders, or a `request` entry that is not an object, gives an empty map rather than null.
 */
@Serializable
data class StremioBehaviorHints(
    @Serializable(with = FlexibleBooleanSerializer::class) val notWebReady: Boolean? = null,
    val bingeGroup: String? = null,
    val filename: String? = null,
    @Serializable(with = FlexibleLongSerializer::class) val videoSize: Long? = null,
    /** Raw `behaviorHints.proxyHeaders` element; request headers are read from its `request` entry. */
    val proxyHeaders: JsonElement? = null,
) {
    /** Request headers the stream host expects, from `proxyHeaders.request` if present. */
    val requestHeaders: Map<String, String>
        get() = (proxyHeaders.get("request") as? JsonObject)
            ?.mapNotNull { (name, value) -> value.flexString()?.let { name to it } }
            ?.toMap()
            ?: emptyMap()
}
