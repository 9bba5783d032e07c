package com.elredex.core.parsers.xmltv

/** Counts of skipped and failed items while parsing. */
class XmltvParseStats {
    /**
     * Plain mutable counters with no synchronization, starting at zero.
     */
    var skipped: Int = 0
    var failed: Int = 0
}
