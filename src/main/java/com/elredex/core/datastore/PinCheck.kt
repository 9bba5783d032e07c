package com.elredex.core.datastore

/**
 * PIN karşılaştırma sonucu.
 */
sealed interface PinCheck {
    /**
     * Only Success and NoPinSet unlock a ParentalSession.
     */
    data object Success : PinCheck

    /** PIN doğru değil; [remainingAttempts] deneme daha. */
    data class Wrong(val remainingAttempts: Int) : PinCheck

    /** Denemeler tükendi; [untilMs] sınırı bitmeli. */
    data class LockedOut(val untilMs: Long) : PinCheck

    /** PIN hiç ayarlanmamış. */
    data object NoPinSet : PinCheck
}
