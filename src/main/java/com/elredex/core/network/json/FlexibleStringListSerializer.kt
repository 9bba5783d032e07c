/*
 * Reads a JSON array, or a single scalar, as a list of strings and writes the list back as one
 * comma-joined string. Under a JSON decoder, nested values, nulls and blank items are dropped.
 */
package com.elredex.core.network.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/** Decodes a JSON array or single scalar into a list of strings; encodes as a comma-joined string. */
object FlexibleStringListSerializer : KSerializer<List<String>> {
    override val descriptor = PrimitiveSerialDescriptor("c0re.FlexibleStringList", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): List<String> {
        // Formats other than JSON yield one item, left unsplit.
        val json = decoder as? JsonDecoder ?: return listOf(decoder.decodeString())
        return json.decodeJsonElement().flexStringList()
    }

    override fun serialize(encoder: Encoder, value: List<String>) {
        // ["a","b"] encodes as "a,b".
        encoder.encodeString(value.joinToString(","))
    }
}
