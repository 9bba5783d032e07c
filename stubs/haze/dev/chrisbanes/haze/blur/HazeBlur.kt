// Stand-in for the Haze 2.x `dev.chrisbanes.haze.blur` names the design system imports (HazeBlurStyle,
// HazeColorEffect, hazeBlur): that module is not served, so they hand on to haze-jvm 1.7.3's HazeStyle and
// hazeEffect, which do the blur.
package dev.chrisbanes.haze.blur

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

/** A colour laid over the blurred backdrop. */
class HazeColorEffect private constructor(internal val tint: HazeTint) {
    companion object {
        fun tint(color: Color): HazeColorEffect = HazeColorEffect(HazeTint(color))
    }
}

/** The builder a [HazeBlurStyle] block runs on. */
class HazeBlurStyleScope internal constructor() {
    private var radius: Dp = Dp.Unspecified
    private var background: Color = Color.Unspecified
    private var effects: List<HazeColorEffect> = emptyList()
    private var fallback: HazeColorEffect? = null
    private var noise: Float = -1f

    fun blurRadius(radius: Dp) { this.radius = radius }
    fun backgroundColor(color: Color) { background = color }
    fun colorEffects(effects: List<HazeColorEffect>) { this.effects = effects }
    fun fallbackColorEffect(effect: HazeColorEffect) { fallback = effect }
    fun noiseFactor(factor: Float) { noise = factor }

    internal fun build() = HazeStyle(
        backgroundColor = background,
        tints = effects.map { it.tint },
        blurRadius = radius,
        noiseFactor = noise,
        fallbackTint = fallback?.tint ?: HazeTint.Unspecified,
    )
}

class HazeBlurStyle internal constructor(internal val style: HazeStyle)

fun HazeBlurStyle(block: HazeBlurStyleScope.() -> Unit): HazeBlurStyle =
    HazeBlurStyle(HazeBlurStyleScope().apply(block).build())

/** Blurs what the [input]'s sources draw behind this node, styled by [style]. */
fun Modifier.hazeBlur(input: HazeInput, style: HazeBlurStyle): Modifier = when (input) {
    is HazeInput.Sources -> hazeEffect(input.state, style.style)
}
