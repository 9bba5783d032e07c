package com.elredex.core.common.time

/**
 * Injektálható óra; a [system] a rendszeridőt adja ezredmásodpercben.
 */
fun interface Clock {
    fun nowMs(): Long

    companion object {
        /**
         * Wall-clock time, so it can jump if the system time is changed.
         */
        val system: Clock = Clock { System.currentTimeMillis() }
    }
}
