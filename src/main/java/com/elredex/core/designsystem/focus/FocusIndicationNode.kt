package com.elredex.core.designsystem.focus

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.elredex.core.designsystem.theme.C0reMotion
import com.elredex.core.designsystem.theme.LocalC0reColorScheme
import com.elredex.core.designsystem.theme.LocalC0reMotion
import com.elredex.core.designsystem.theme.LocalC0reShapes
import kotlinx.coroutines.launch

/**
 * Focus indication node: scales the focused target and draws a border ring around it.
 *
 * The scale and the ring live in the SAME graphics layer:
 *
 *  - scale  → `graphicsLayer { scaleX/scaleY }` via `placeWithLayer` in `measure` (the target
 *             composable is otherwise unmodified; we only wrap its placeable in a layer).
 *  - ring   → `DrawModifierNode.draw`, which draws the border outline on top of the content.
 *
 * ## Reduced motion
 * When [C0reMotion.reducedMotion] is on, the focused scale is skipped (the target stays at 1f);
 * the border alone signals focus.
 *
 * A11y PASS-THROUGH: no `clearAndSetSemantics` / `semantics { hidden }` — the target's
 * focusability and content description must be unchanged.
 */
class FocusIndicationNode(
    private var shape: Shape?,
    private var borderWidth: Dp,
    private var focusedScale: Float,
) : Modifier.Node(),
    FocusEventModifierNode,
    LayoutModifierNode,
    DrawModifierNode,
    CompositionLocalConsumerModifierNode {

    // Starts at the resting scale 1f.
    internal val scaleAnim = Animatable(1f)
    internal val borderAlpha = Animatable(0f)

    // Whether the target or one of its descendants currently has focus.
    private var focused = false

    override fun onFocusEvent(focusState: FocusState) {
        // hasFocus counts a focused descendant, so the ring stays while focus moves inside the
        // target.
        val isFocused = focusState.isFocused || focusState.hasFocus
        // Repeated events with an unchanged state relaunch no animation.
        if (isFocused == focused) return
        focused = isFocused
        animateToFocus()
    }

    fun update(shape: Shape?, borderWidth: Dp, focusedScale: Float) {
        val scaleChanged = this.focusedScale != focusedScale
        this.shape = shape
        this.borderWidth = borderWidth
        this.focusedScale = focusedScale
        // A live change of the focused scale animates immediately instead of waiting for the
        // next focus toggle. Other updates (shape/border) just invalidate draw.
        if (scaleChanged && focused) animateToFocus()
        // Shape and width are read only in draw, so a redraw is enough for them.
        invalidateDraw()
    }

    private fun animateToFocus() {
        // Reduced motion is read only here, so a change to it takes effect on the next focus
        // change or scale update.
        val motion = currentValueOf(LocalC0reMotion)
        // reducedMotion → no focused scale; the border still fades in to signal focus.
        val scaleTarget = if (focused && !motion.reducedMotion) focusedScale else 1f
        val alphaTarget = if (focused) 1f else 0f
        // Each call launches anew; a fresh animateTo or snapTo on the same Animatable cancels one
        // still running, so rapid toggles settle on the latest target.
        coroutineScope.launch {
            if (motion.reducedMotion) {
                scaleAnim.snapTo(scaleTarget)
                borderAlpha.snapTo(alphaTarget)
            } else {
                // Scale runs in a child coroutine so it runs alongside the border fade instead of
                // after it: the scale on the emphasized spec, the border on the standard one.
                launch { scaleAnim.animateTo(scaleTarget, motion.emphasized()) }
                borderAlpha.animateTo(alphaTarget, motion.standard())
            }
        }
    }

    // ───────── scale (layer transform on the target itself) ─────────
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            placeable.placeWithLayer(0, 0) {
                // Reading the animated value inside the layer block updates only the layer each
                // frame, with no remeasure.
                scaleX = scaleAnim.value
                scaleY = scaleAnim.value
            }
        }
    }

    // ───────── border ring ─────────
    override fun ContentDrawScope.draw() {
        drawContent()
        val alpha = borderAlpha.value
        val stroke = borderWidth.toPx()
        // Nothing is drawn while fully faded or when the width is zero or less.
        if (alpha <= 0f || stroke <= 0f) return

        // Colour and fallback shape come from the theme locals.
        val color = currentValueOf(LocalC0reColorScheme).primary
        val resolvedShape = shape ?: currentValueOf(LocalC0reShapes).medium

        // A stroke is centred on the outline; shrink the outline by the stroke width and
        // shift it by half of it so the ring stays fully inside this node's bounds.
        val inset = stroke / 2f
        // With a 100x40 node and a 4px stroke, the outline is 96x36 shifted by 2, so the stroke
        // spans 0 to 100. Clamping keeps the size non-negative when the stroke is wider than the
        // node.
        val glowSize = Size(
            width = (size.width - stroke).coerceAtLeast(0f),
            height = (size.height - stroke).coerceAtLeast(0f),
        )
        val outline = resolvedShape.createOutline(glowSize, layoutDirection, this)
        // The ring is drawn inside the layer placed in measure, which already scales it with the
        // content; scaling it again here would push it off the content's edge.
        translate(inset, inset) {
            drawOutline(
                outline = outline,
                color = color.copy(alpha = alpha),
                style = Stroke(width = stroke),
            )
        }
    }
}
