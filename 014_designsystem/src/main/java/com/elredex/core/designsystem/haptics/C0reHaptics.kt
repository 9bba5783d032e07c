package com.elredex.core.designsystem.haptics

import androidx.compose.runtime.Stable

/**
 * No-op haptics for Desktop (JVM).
 */
@Stable
actual class C0reHaptics(private val enabled: Boolean) {
    /**
     * Every call does nothing here, whatever enabled holds.
     */
    actual fun tick() {}
    actual fun confirm() {}
    actual fun reject() {}
    actual fun longPress() {}
}
