package com.elredex.core.network.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Coerce any JSON scalar to [String]; null, non-primitive and blank values
 * become null.
 */
fun JsonElement?.flexString(): String? = when (this) {
    null, is JsonNull -> null
    is JsonPrimitive -> content.takeIf { it.isNotBlank() }
    else -> null
}

fun JsonElement?.flexLong(): Long? {
    val s = flexString()?.trim() ?: return null
    // Integer parse first keeps full Long precision; the double fallback truncates ("12,7" gives
    // 12) and saturates huge values.
    return s.toLongOrNull()
        ?: s.replace(',', '.').toDoubleOrNull()?.takeIf(Double::isFinite)?.toLong()
}

fun JsonElement?.flexInt(): Int? {
    val l = flexLong() ?: return null
    // Range check before toInt stops 3000000000 from wrapping to a negative Int.
    return l.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
}

fun JsonElement?.flexDouble(): Double? {
    val s = flexString()?.trim() ?: return null
    // Only one separator is handled: "1,234.5" becomes "1.234.5" and fails.
    return s.replace(',', '.').toDoubleOrNull()?.takeIf(Double::isFinite)
}

/**
 * Trimmed and lowercased, so " YES " is true.
 */
fun JsonElement?.flexBoolean(): Boolean? = when (flexString()?.trim()?.lowercase()) {
    "true", "1", "yes" -> true
    "false", "0", "no" -> false
    else -> null
}

/** Reads a JSON array of scalars, or a single scalar, as a list of strings. */
fun JsonElement?.flexStringList(): List<String> = when (this) {
    is JsonArray -> mapNotNull { it.flexString() }
    is JsonPrimitive -> listOfNotNull(flexString())
    else -> emptyList()
}

/** Object field access that never throws; non-objects yield null. */
operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)
