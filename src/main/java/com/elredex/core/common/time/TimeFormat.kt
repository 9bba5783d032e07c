package com.elredex.core.common.time

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Idő-konverziók és megjelenítési formázók.
 */
object TimeFormat {

    /** Időtartam "H:MM:SS" vagy "M:SS" alakban; negatív érték 0-nak számít. */
    fun formatDuration(durationMs: Long): String {
        // Integer division truncates, so 1999 ms shows as "0:01".
        val totalSec = durationMs.coerceAtLeast(0) / 1000
        val hours = totalSec / 3600
        val mins = (totalSec % 3600) / 60
        val secs = totalSec % 60
        return if (hours > 0) {
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, mins, secs)
        } else {
            String.format(Locale.ROOT, "%d:%02d", mins, secs)
        }
    }

    fun formatSignedMillis(ms: Long): String =
        if (ms > 0) "+${ms} ms" else "$ms ms"

    /**
     * Haladás aránya: (now-start)/(end-start), 0..1 közé szorítva.
     */
    fun progress(startMs: Long, endMs: Long, nowMs: Long): Float =
        if (endMs <= startMs) 0f
        else ((nowMs - startMs).toFloat() / (endMs - startMs)).coerceIn(0f, 1f)

    fun minutesToMillis(minutes: Int): Long = TimeUnit.MINUTES.toMillis(minutes.toLong())

    /** Lefelé kerekítés a [slotMinutes] hosszú idősáv kezdetére. */
    fun floorToSlot(timeMs: Long, slotMinutes: Int = 30): Long {
        val slotMs = minutesToMillis(slotMinutes)
        // floorMod keeps negative times flooring downwards: -1 ms with 30-minute slots gives
        // -1800000. slotMinutes must be positive, because zero throws ArithmeticException.
        return timeMs - Math.floorMod(timeMs, slotMs)
    }

    /**
     * Bájtszám olvasható alakban (B, KB, MB, GB, TB), egy tizedesre.
     */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val unit = arrayOf("KB", "MB", "GB", "TB")
        // Starts at -1 so the first division selects KB. The early return guarantees at least one
        // division.
        var index = -1
        var value = bytes.toDouble()
        while (value >= 1024 && index < unit.lastIndex) {
            value /= 1024
            index++
        }
        return String.format(Locale.ROOT, "%.1f %s", value, unit[index])
    }
}
