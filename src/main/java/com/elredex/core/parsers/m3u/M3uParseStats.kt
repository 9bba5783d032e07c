package com.elredex.core.parsers.m3u

/** Parser-Statistik: übersprungene und fehlgeschlagene Einträge. */
class M3uParseStats {
    /**
     * Mutable counters starting at zero; nothing here resets them.
     */
    var skipped: Int = 0
    var failed: Int = 0
}
