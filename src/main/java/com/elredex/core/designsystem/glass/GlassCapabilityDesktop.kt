package com.elredex.core.designsystem.glass

import androidx.compose.runtime.Composable

/** Desktop renders blur on every device, so blur capability is always full here. */
private val DesktopGlassCapability = GlassCapability(
    platformSupportsBlur = true,
    lowRamDevice = false,
    reducedMotion = false,
)

/**
 * Returns one shared constant, so blurSupported is always true on desktop.
 */
@Composable
public fun rememberGlassCapability(): GlassCapability = DesktopGlassCapability
