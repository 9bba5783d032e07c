package com.elredex.core.designsystem.glass

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.elredex.core.designsystem.theme.C0reBrand
import com.elredex.core.designsystem.theme.C0reTheme

/**
 * Paints the glass edge treatment onto any surface:
 *
 *  - A 1 dp hairline stroke at `#fff @ 0.5` by default, tracing [shape]'s outline, with a vertical
 *    gradient that fades from [edgeAlpha] at the top edge to fully transparent by 60 % of the surface
 *    height.
 *  - Optionally, a [glowColor] glow stroke whose opacity follows [glowAlpha]. It draws nothing by
 *    default.
 *
 * This draws above the surface's own content (`onDrawWithContent`), so the rim is never painted over
 * by a child.
 *
 * @param shape The surface outline the rim is traced along (match the surface's clip shape).
 * @param strokeWidth Rim width, 1 dp by default.
 * @param edgeAlpha White alpha of the hairline at the top edge.
 * @param glowColor The rim glow colour. Brand [azure][C0reBrand.azure] by default.
 * @param glowAlpha Glow alpha, read at draw time. `0f` (default) hides the glow.
 */
fun Modifier.glassHighlight(
    shape: Shape = RectangleShape,
    strokeWidth: Dp = 1.dp,
    edgeAlpha: Float = 0.5f,
    glowColor: Color = C0reBrand.azure,
    glowAlpha: () -> Float = ZeroGlow,
): Modifier = this.drawWithCache {
    // Built once per cache pass and reused every frame until the size or layout direction changes;
    // the glow opacity is deliberately not read here.
    val outline = shape.createOutline(size, layoutDirection, this)
    // For a 100 px tall surface the fade runs from edgeAlpha at y = 0 to transparent at y = 60 px.
    val edgeBrush = Brush.verticalGradient(
        colors = listOf(Color.White.copy(alpha = edgeAlpha), Color.White.copy(alpha = 0f)),
        startY = 0f,
        endY = size.height * EDGE_FADE_FRACTION,
    )
    val hairline = Stroke(width = strokeWidth.toPx())
    // With the 1 dp default the glow stroke is 3 dp wide.
    val glow = Stroke(width = strokeWidth.toPx() * GLOW_WIDTH_FACTOR)
    onDrawWithContent {
        drawContent()
        // Read at draw time, so a changing glow only redraws and never rebuilds the cache.
        val glowOpacity = glowAlpha()
        if (glowOpacity > 0f) {
            // Full glow (1f) gives 1 × 0.55 = 0.55 opacity.
            drawOutline(outline, glowColor, alpha = glowOpacity * GLOW_MAX_ALPHA, style = glow)
        }
        // Drawn after the glow so the white hairline stays on top of it.
        drawOutline(outline, edgeBrush, style = hairline)
    }
}

/**
 * A box whose rim brightens with an [C0reBrand.azure] glow while [glowing], animated with the
 * `effects` motion spec and layered on top of the base top-edge hairline of [glassHighlight].
 *
 * @param shape The surface outline the rim is traced along.
 * @param glowing When `true` the rim eases to a full azure glow; otherwise it rests at the top-edge hairline.
 */
@Composable
fun GlowBorder(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    glowing: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // Eases between 0 and 1 and is read only inside the draw lambda, so animation frames redraw
    // without recomposing this box.
    val glow by animateFloatAsState(
        targetValue = if (glowing) 1f else 0f,
        animationSpec = C0reTheme.motion.effects(),
        label = "c0reGlowBorder",
    )
    Box(
        modifier = modifier.glassHighlight(shape = shape, glowAlpha = { glow }),
        content = content,
    )
}

/** Default [glowAlpha] — a zero lambda so the unused glow draws nothing and reads no state. */
private val ZeroGlow: () -> Float = { 0f }

/** The hairline fades to transparent by this fraction of the surface height. */
private const val EDGE_FADE_FRACTION = 0.6f

/** The glow stroke is drawn this many times the hairline width. */
private const val GLOW_WIDTH_FACTOR = 3f

/** Peak opacity of the glow stroke at full [glowAlpha]. */
private const val GLOW_MAX_ALPHA = 0.55f
