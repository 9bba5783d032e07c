package com.elredex.core.designsystem.component

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.R
import com.elredex.core.designsystem.theme.C0reTheme

/** Glow ring count, spacing per ring, and per-ring alpha falloff for the [LiveBadge] halo. */
private const val GLOW_RINGS = 3
private const val GLOW_RING_STEP_DP = 3
private const val GLOW_FALLOFF = 2.2f

/** Scale of the pulsing glow opacity; the glow peaks at this value when the dot is dimmest. */
private const val GLOW_PEAK = 0.5f

/** Glow opacity when not animating — a single steady low-alpha halo. */
private const val GLOW_STATIC = 0.3f

/** Duration of one pulse sweep; the animation reverses after each sweep. */
private const val LIVE_PULSE_MS = 900

/**
 * The design system's **"Live"** signal: a pill with a pulsing dot and a glow drawn behind it.
 * The pulse drives the dot's `graphicsLayer { alpha }` from an infinite transition; the glow halo is
 * drawn with `drawBehind`, so neither takes layout space. With reduced motion, or when [pulsing] is
 * `false`, the dot stays solid and the glow is a steady low-alpha halo.
 *
 * @param modifier Applied to the pill.
 * @param text The badge label (localised — defaults to the live string resource).
 * @param pulsing Whether to animate the dot and glow; `false` renders a solid dot with a static glow.
 */
@Composable
fun LiveBadge(
    modifier: Modifier = Modifier,
    text: String = stringResource(R.string.c0re_live),
    pulsing: Boolean = true,
) {
    val extended = C0reTheme.extendedColors
    // Reduced motion overrides pulsing, so the badge never animates then, even with pulsing =
    // true.
    val animate = pulsing && !C0reTheme.motion.reducedMotion

    // Both branches yield a State<Float>, so the dot and the glow read pulse the same way whether
    // or not they animate.
    val pulse: State<Float> =
        if (animate) {
            val transition = rememberInfiniteTransition(label = "c0reLivePulse")
            transition.animateFloat(
                initialValue = 1f,
                targetValue = 0.35f,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = LIVE_PULSE_MS),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "c0reLivePulseAlpha",
            )
        } else {
            // Steady full opacity when not animating.
            remember { mutableFloatStateOf(1f) }
        }
    val glowColor = extended.liveGlow
    // The lambda reads pulse.value only while drawing, so each animation frame redraws the glow
    // without recomposing; it is rebuilt only when animate, pulse or glowColor changes.
    val drawGlow =
        remember<DrawScope.() -> Unit>(animate, pulse, glowColor) {
            {
                // Glow alpha rises as the dot dims: at pulse 1 it is (1.35 - 1) * 0.5 = 0.175, and
                // at pulse 0.35 it is (1.35 - 0.35) * 0.5 = 0.5, so the 1.35 offset and the pulse
                // range must change together.
                val glowAlpha = if (animate) (1.35f - pulse.value) * GLOW_PEAK else GLOW_STATIC
                // Half the height gives fully rounded capsule ends for any pill height.
                val cornerRadius = CornerRadius(size.height / 2f)
                // Concentric rings behind the pill, each larger and fainter, approximate a soft glow.
                repeat(GLOW_RINGS) { index ->
                    val inset = (index + 1) * GLOW_RING_STEP_DP.dp.toPx()
                    drawRoundRect(
                        color = glowColor,
                        topLeft = Offset(-inset, -inset),
                        size = Size(size.width + 2 * inset, size.height + 2 * inset),
                        cornerRadius = CornerRadius(cornerRadius.x + inset),
                        alpha = glowAlpha / (GLOW_FALLOFF * (index + 1)),
                    )
                }
            }
        }

    // drawBehind must come before clip, or the glow rings, which extend past the pill's bounds,
    // would be clipped away.
    Row(
        modifier =
            modifier
                .drawBehind(drawGlow)
                .clip(CircleShape)
                .background(extended.live)
                .padding(
                    horizontal = C0reTheme.spacing.s,
                    vertical = C0reTheme.spacing.xxs,
                ),
        horizontalArrangement = Arrangement.spacedBy(C0reTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(6.dp)
                    // graphicsLayer { alpha } only changes the dot's layer opacity, not the layout.
                    .graphicsLayer { alpha = pulse.value }
                    .clip(CircleShape)
                    .background(extended.onLive),
        )
        Text(
            text = text,
            color = extended.onLive,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/**
 * The design system's small static **info label** pill: a primary fill by default with `onPrimary`
 * text, ellipsising to one line. Distinct from [LiveBadge], which is the animated "live state" signal.
 *
 * @param text The label.
 * @param containerColor The pill fill (defaults to the theme `primary`).
 * @param contentColor The text colour (defaults to the theme `onPrimary`).
 * @param modifier Applied to the pill.
 */
@Composable
fun InfoBadge(
    text: String,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    contentColor: Color = MaterialTheme.colorScheme.onPrimary,
) {
    Text(
        text = text,
        modifier =
            modifier
                .clip(MaterialTheme.shapes.extraSmall)
                .background(containerColor)
                .padding(
                    horizontal = C0reTheme.spacing.s - C0reTheme.spacing.xxs,
                    vertical = C0reTheme.spacing.xxs,
                ),
        color = contentColor,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The design system's thin **progress strip**: a [progress] (0…1, clamped) accent fill over a
 * neutral track, filling left-to-right along a full-width capsule. Exposed to accessibility as a
 * progress bar with the clamped fraction.
 *
 * @param progress Completed fraction, clamped to `0f..1f`.
 * @param modifier Applied to the track.
 * @param color The fill colour (defaults to the theme `primary`).
 * @param trackColor The empty-track colour (defaults to the theme `progressTrack`).
 */
@Composable
fun ProgressStrip(
    progress: Float,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    trackColor: Color = C0reTheme.extendedColors.progressTrack,
) {
    // The same clamped value drives both the fill width and the accessibility range, so screen
    // readers and the visible fill always agree, even for out-of-range input.
    val value = progress.coerceIn(0f, 1f)
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(3.dp)
                .clip(CircleShape)
                .background(trackColor)
                .semantics { progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f) },
    ) {
        // The fill is clipped to its own capsule so its leading edge is rounded; at 0 it has no
        // width and only the track shows.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth(value)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(color),
        )
    }
}
