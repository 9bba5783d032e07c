package com.elredex.core.network.json

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Base for `@Serializable(with = ...)` singletons that funnel the raw JSON
 * element into a flex-converter, tolerating scalars sent as numbers or strings.
 *
 * Serialization writes the value's `toString()`, or null.
 */
abstract class FlexibleSerializer<T : Any>(
    name: String,
    private val convert: (JsonElement) -> T?,
) : KSerializer<T?> {
    override val descriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): T? {
        // A JSON decoder hands over the raw element, so numbers and strings both reach convert;
        // other formats supply only a string.
        val element = (decoder as? JsonDecoder)?.decodeJsonElement()
            ?: JsonPrimitive(decoder.decodeString())
        // A failed conversion yields a null field instead of a decoding error.
        return convert(element)
    }

    override fun serialize(encoder: Encoder, value: T?) {
        // Numbers are written as strings, e.g. 42 as "42", which deserialize still reads back.
        if (value == null) encoder.encodeNull() else encoder.encodeString(value.toString())
    }
}
