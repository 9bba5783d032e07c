package com.elredex.core.designsystem.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.translate
import com.elredex.core.designsystem.glass.rememberGlassCapability
import com.elredex.core.designsystem.theme.C0reBrand
import com.elredex.core.designsystem.theme.C0reTheme
import kotlin.math.cos
import kotlin.math.sin

/**
 * C0re ambient background — a layered aurora *behind* the glass.
 *
 * Renders three slowly drifting radial gradient blobs in brand colors over a
 * `colorScheme.background` base, so glass surfaces have color to refract.
 *
 * Under `reducedMotion`/`lowRamDevice` the motion is suppressed but the static
 * gradient is kept.
 */
@Composable
fun AmbientBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit = {}) {
    val cap = rememberGlassCapability()
    val reduced = C0reTheme.motion.reducedMotion
    val animate =
        !reduced && !cap.lowRamDevice

    // Slow, linear phase in [0, 1) driving the blob drift.
    val phase = if (animate) {
        // The transition exists only on the animated path; both branches yield a State<Float>, so
        // drawing reads phase.value the same way.
        val tr = rememberInfiniteTransition(label = "c0reAmbient")
        tr.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(AMBIENT_CYCLE_MS, easing = LinearEasing), RepeatMode.Restart),
            label = "c0reAmbientPhase",
        )
    } else {
        // A fixed phase of 0.15 (t ≈ 0.94 rad) freezes the blobs at one drift position rather than
        // the cycle start.
        remember { mutableFloatStateOf(0.15f) }
    }

    val dark = C0reTheme.glass.isDark
    val base = MaterialTheme.colorScheme.background

    Box(
        modifier = modifier.drawWithCache {
            val w = size.width
            val h = size.height
            // coerceAtLeast keeps the radius positive on a zero-size layout; a 400×800 area gives
            // r = 400 × 0.85 = 340.
            val r = minOf(w, h).coerceAtLeast(1f) * 0.85f

            // Low-alpha luminance so the ambience reads as refracted light,
            // not a bright overlay. Light mode gets more presence.
            val a1 = if (dark) 0.30f else 0.44f
            // Dark mode gives alphas 0.30, 0.24, 0.15; light mode gives 0.44, 0.352, 0.22.
            val a2 = a1 * 0.8f
            val a3 = a1 * 0.5f

            val royal = C0reBrand.royal
            val deep = C0reBrand.deepBlue
            val azure = C0reBrand.azure
            val ice = C0reBrand.ice
            val sky = C0reBrand.sky
            // Themed palette accents (low alpha): lighter brand tones in light
            // mode, the brand-blue glow in dark mode.
            val accent1 = (if (dark) royal else sky).copy(alpha = a1)
            val accent2 = (if (dark) deep else azure).copy(alpha = a2)
            val wisp = (if (dark) azure else ice).copy(alpha = a3)

            // Brushes are rebuilt only when size or read state changes, not per frame; each fades
            // to a fully transparent brand color.
            val b1 = Brush.radialGradient(listOf(accent1, royal.copy(alpha = 0f)), center = Offset.Zero, radius = r)
            val b2 = Brush.radialGradient(listOf(accent2, deep.copy(alpha = 0f)), center = Offset.Zero, radius = r * 1.1f)
            val b3 = Brush.radialGradient(listOf(wisp, azure.copy(alpha = 0f)), center = Offset.Zero, radius = r * 0.8f)

            onDrawBehind {
                drawRect(base) // neutral base: brand color lives in the blobs, not the background

                // Reading phase only inside onDrawBehind redraws each frame without rebuilding the
                // cached brushes.
                val t = phase.value * TWO_PI
                // The gradients are centered at the origin; each circle is
                // translated to its drifting position so the halo radiates
                // symmetrically from its own center.

                val x1 = w * (0.2f + 0.10f * cos(t))
                val y1 = h * (0.15f + 0.08f * sin(t))
                translate(x1, y1) { drawCircle(b1, radius = r, center = Offset.Zero) }

                // Different phase offsets keep the blobs out of lockstep; x2 spans 0.77w to 0.93w.
                val x2 = w * (0.85f + 0.08f * sin(t * 1.0f + 1.7f))
                val y2 = h * (0.55f + 0.10f * cos(t + 0.9f))
                translate(x2, y2) { drawCircle(b2, radius = r * 1.1f, center = Offset.Zero) }

                val x3 = w * (0.45f + 0.12f * sin(t + 3.1f))
                // y3 ranges from 0.90h to 1.0h, so roughly half of this blob falls below the
                // bottom edge.
                val y3 = h * (0.95f + 0.05f * cos(t + 2.2f))
                translate(x3, y3) { drawCircle(b3, radius = r * 0.8f, center = Offset.Zero) }
            }
        },
        content = content,
    )
}

private const val TWO_PI = 6.2831853f
/**
 * One drift loop lasts 48 seconds; Restart's jump from 1 to 0 is seamless because every offset
 * repeats every 2π.
 */
private const val AMBIENT_CYCLE_MS = 48_000
