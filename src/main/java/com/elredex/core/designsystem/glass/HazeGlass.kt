package com.elredex.core.designsystem.glass

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.HazeColorEffect
import dev.chrisbanes.haze.blur.hazeBlur

// Noise factor applied in each blur style.
private const val GLASS_NOISE = 0.08f

/**
 * Allocates the [GlassState] for a glass region, keyed on the remembered haze state.
 */
@Composable
fun rememberGlassState(): GlassState {
    val haze = rememberHazeState()
    // Keyed on haze so the wrapper is rebuilt only when the haze state itself changes. glassSource
    // and hazeGlassBlur must get this same instance for the blur to find its sources.
    return remember(haze) { GlassState(haze) }
}

/**
 * Marks a subtree as the backdrop glass cards blur against.
 */
fun Modifier.glassSource(state: GlassState): Modifier = hazeSource(state.haze)

/**
 * Builds a [BlurSpec] with the given radius, background, tint and fallback tint.
 */
internal fun createBlurSpec(
    radius: Dp,
    tintColor: Color,
    surfaceColor: Color,
    fallbackColor: Color,
): BlurSpec = BlurSpec(
    HazeBlurStyle {
        blurRadius(radius)
        backgroundColor(surfaceColor)
        colorEffects(listOf(HazeColorEffect.tint(tintColor)))
        // Haze draws this tint instead of the blur and the tint list where the platform cannot
        // blur.
        fallbackColorEffect(HazeColorEffect.tint(fallbackColor))
        // Every spec built here gets the same noise.
        noiseFactor(GLASS_NOISE)
    },
)

/**
 * Frosts a card's own pixels: blurs whatever is painted behind the composable
 * bearing this modifier, using the sources registered on [state].
 */
internal fun Modifier.hazeGlassBlur(state: GlassState, spec: BlurSpec): Modifier =
    hazeBlur(HazeInput.Sources(state.haze), spec.style)
