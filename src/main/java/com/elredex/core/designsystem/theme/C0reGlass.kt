/*
 * Bundles glass-surface settings: blur and dark flags, three GlassLevel presets and a fallback
 * alpha.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Each preset's Dp and both Float arguments increase from thin to regular to thick.
 */
@Immutable
data class C0reGlass(
    val blurEnabled: Boolean,
    val isDark: Boolean,
    val thin: GlassLevel = GlassLevel(16.dp, 0.08f, 0.60f),
    val regular: GlassLevel = GlassLevel(24.dp, 0.10f, 0.66f),
    val thick: GlassLevel = GlassLevel(36.dp, 0.12f, 0.72f),
    val fallbackAlpha: Float = 0.94f,
    val hairlineWidth: Dp = 1.dp,
)
