package com.elredex.core.datastore

/**
 * JVM masaüstü boot sayacını açığa çıkaramaz. [bootCount] her zaman
 * [BootClock.UNKNOWN_BOOT_COUNT] döner. [elapsedRealtimeMs] ise
 * [System.nanoTime] tabanlı monotonik sayaç değeridir.
 */
object DesktopBootClock : BootClock {
    /**
     * Integer division truncates, so 1_999_999 ns becomes 1 ms. Only differences between readings
     * are meaningful.
     */
    override fun elapsedRealtimeMs(): Long = System.nanoTime() / 1_000_000L
    override fun bootCount(): Int = BootClock.UNKNOWN_BOOT_COUNT
}
