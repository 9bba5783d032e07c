package com.elredex.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/** One glass thickness: its blur radius and the tint alpha on dark and on light surfaces. */
@Immutable
data class GlassLevel(
    val blurRadius: Dp,
    val darkTintAlpha: Float,
    val lightTintAlpha: Float,
)
