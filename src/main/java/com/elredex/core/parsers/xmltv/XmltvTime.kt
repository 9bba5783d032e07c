/*
 * Converts an XMLTV timestamp to UTC epoch milliseconds, returning null for missing, short,
 * non-numeric or out-of-range input. parseOffset turns the trailing zone text into seconds, which
 * parse subtracts.
 */
package com.elredex.core.parsers.xmltv

import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * XMLTV date format: `YYYYMMDDhhmmss ±HHMM` (timezone optional; when absent, treated as UTC).
 * Example: `20260707143000 +0200`. We normalize to epoch milliseconds (UTC).
 */
object XmltvTime {

    fun parse(raw: String?): Long? {
        if (raw == null) return null
        val s = raw.trim()
        // The first twelve characters must be digits (year through minute); seconds are optional.
        if (s.length < 12) return null
        val digits = s.substring(0, 12)
        if (!digits.all { it.isDigit() }) return null

        return try {
            val year = s.substring(0, 4).toInt()
            val month = s.substring(4, 6).toInt()
            val day = s.substring(6, 8).toInt()
            val hour = s.substring(8, 10).toInt()
            val minute = s.substring(10, 12).toInt()
            val second = if (s.length >= 14 && s[12].isDigit() && s[13].isDigit()) {
                s.substring(12, 14).toInt()
            } else 0
            // Zone text begins after the seconds when they are present, otherwise right after the
            // minutes.
            val zoneStart = if (s.length >= 14 && s[12].isDigit()) 14 else 12
            val zonePart = s.substring(zoneStart).trim()

            val offsetSeconds = parseOffset(zonePart)

            val ldt = LocalDateTime.of(year, month, day, hour, minute, second)
            // The wall time is read as if it were UTC, then the offset is subtracted: 14:30 at
            // +0200 becomes 12:30 UTC.
            ldt.toEpochSecond(ZoneOffset.UTC) * 1000L - offsetSeconds * 1000L
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun parseOffset(zone: String): Long {
        if (zone.isEmpty()) return 0
        if (zone.equals("UTC", true) || zone.equals("GMT", true) || zone == "Z") return 0
        // A zone that starts without a sign, such as a region name, counts as offset zero.
        val sign = when (zone[0]) {
            '+' -> 1
            '-' -> -1
            else -> return 0
        }
        val body = zone.substring(1).filter { it.isDigit() }
        if (body.length < 2) return 0
        val h = body.substring(0, 2).toInt()
        val m = if (body.length >= 4) body.substring(2, 4).toInt() else 0
        // For +0530, h=5 and m=30 give 19800 seconds; -0800 gives -28800.
        return sign * (h * 3600L + m * 60L)
    }
}
