package com.elredex.core.designsystem.glass

import androidx.compose.runtime.Immutable

/**
 * Snapshot of what blur this device can render.
 *
 * @property platformSupportsBlur true when runtime blur is available on this platform.
 * @property lowRamDevice true when the OS reports a low-RAM device.
 * @property reducedMotion true when the user has requested reduced motion.
 */
@Immutable
public data class GlassCapability(
    val platformSupportsBlur: Boolean,
    val lowRamDevice: Boolean,
    val reducedMotion: Boolean,
) {
    /** True when blur should actually run. */
    public val blurSupported: Boolean
        get() = platformSupportsBlur && !lowRamDevice && !reducedMotion
}
