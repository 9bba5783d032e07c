package com.elredex.core.designsystem.glass

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Resolved glass-surface material: the tint, the fallback colour, the hairline stroke, the top-edge
 * highlight gradient, and the blur spec. It holds only resolved values, so it has no `@Composable`
 * read.
 */
@Immutable
class GlassStyle internal constructor(
    /** `true` = real backdrop blur, `false` = solid-color fallback. */
    val blurEnabled: Boolean,
    /** Blur radius for this surface. */
    val blurRadius: Dp,
    /** Tint rendered on top of the backdrop — or standalone when [blurEnabled] is `false`. */
    val tint: Color,
    /** Fallback colour for the surface. */
    val fallbackColor: Color,
    /** Hairline stroke width. */
    val hairlineWidth: Dp,
    /** Hairline stroke brush. */
    val hairline: Brush,
    /** Top-edge highlight brush. */
    val highlight: Brush,
    /** Blur spec for the surface. */
    internal val blurSpec: BlurSpec,
)
