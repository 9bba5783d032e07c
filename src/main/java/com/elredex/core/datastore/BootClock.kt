package com.elredex.core.datastore

/**
 * Brute-force kısıtlayıcısı için iki soru gerekir:
 *
 * (a) → [bootCount]: sistem yeniden başladı mı?
 * (b) → [elapsedRealtimeMs]: monotonik olarak artan zamanlayıcı değeri.
 */
interface BootClock {
    fun elapsedRealtimeMs(): Long
    /**
     * Returns UNKNOWN_BOOT_COUNT when the count cannot be read, so callers must check for it.
     */
    fun bootCount(): Int

    companion object {
        /** Sentinel: boot sayacı okunamadı. Çağıranlar bu değeri görünce
         *  boot-sayacına güvenmemeli. */
        const val UNKNOWN_BOOT_COUNT = -1
    }
}
