/*
 * Groups theme colors kept outside the standard scheme, including a color list for a gradient.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Only liveGlow has a default, taken from C0reBrand.azure.
 */
@Immutable
data class C0reExtendedColors(
    val live: Color,
    val onLive: Color,
    val liveIndicator: Color,
    val brandGradient: List<Color>,
    val progressTrack: Color,
    val liveGlow: Color = C0reBrand.azure,
)
