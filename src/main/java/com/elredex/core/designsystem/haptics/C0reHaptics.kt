package com.elredex.core.designsystem.haptics

import androidx.compose.runtime.Stable

/**
 * No-op haptics for Desktop (JVM).
 */
@Stable
class C0reHaptics(private val enabled: Boolean) {
    /**
     * Every call does nothing here, whatever enabled holds.
     */
    fun tick() {}
    fun confirm() {}
    fun reject() {}
    fun longPress() {}
}
