package com.elredex.core.datastore

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Ebeveyn kilidi oturumunu işletir. [unlocked] yalnızca bellekte tutulur, asla kalıcı
 * değildir; süreç bittiğinde temizlenir. Başarılı bir [unlock] bunu true yapar,
 * [lock] false yapar.
 */
@Singleton
class ParentalSession @Inject constructor(
    private val parentalControl: ParentalControl,
) {
    /**
     * Starts false on every process start and is never written to disk.
     */
    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()

    val isPinSet: Flow<Boolean> = parentalControl.isPinSet

    /** PIN'i doğrular; başarıda veya PIN ayarlı değilse kilidi açar. */
    suspend fun unlock(pin: String): PinCheck {
        val result = parentalControl.verify(pin)
        // Wrong and LockedOut leave the state as it is and do not re-lock an already open session.
        if (result == PinCheck.Success || result == PinCheck.NoPinSet) _unlocked.value = true
        return result
    }

    /** Oturumu yeniden kilitler. */
    fun lock() { _unlocked.value = false }
}
