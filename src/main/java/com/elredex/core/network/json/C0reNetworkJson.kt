/*
 * Shared JSON configuration for parsing network responses.
 */
package com.elredex.core.network.json

import kotlinx.serialization.json.Json

/** The one [Json] of the network layer: server answers carry far more keys than the DTOs read. */
object C0reNetworkJson {
    val default: Json = Json {
        ignoreUnknownKeys = true
        // Nulls and unknown enum values in fields that have defaults fall back to those defaults.
        coerceInputValues = true
        // Null properties are left out when encoding.
        explicitNulls = false
        encodeDefaults = false
    }
}
