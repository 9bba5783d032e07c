package com.elredex.core.common.id

/**
 * Deterministic content-based IDs. Same input parts → same ID.
 *
 * 64-bit FNV-1a over the parts, separated by a delimiter so ("ab","c") and
 * ("a","bc") differ. Result is kept positive and never 0.
 */
object StableId {
    fun of(vararg parts: Any?): Long {
        var hash = FNV_OFFSET
        parts.forEachIndexed { i, part ->
            if (i > 0) hash = mix(hash, 31)
            // A null part hashes as one NUL char, so it differs from an empty string.
            val s = part?.toString() ?: "\u0000"
            for (j in s.indices) {
                // Each UTF-16 unit is fed as two bytes, low then high.
                val c = s[j].code
                hash = mix(hash, c and 0xff)
                hash = mix(hash, c ushr 8)
            }
        }
        // Clearing the sign bit keeps the result positive.
        val positive = hash and Long.MAX_VALUE
        return if (positive == 0L) 1L else positive
    }

    private fun mix(hash: Long, byte: Int): Long = (hash xor byte.toLong()) * FNV_PRIME

    private const val FNV_OFFSET = -3750763034362895579L // 14695981039346656037UL as Long
    private const val FNV_PRIME = 0x100000001b3L // 1099511628211
}
