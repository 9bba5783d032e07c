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
import androidx.compose.ui.graphics.drawscope.withTransform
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
import com.elredex.core.designsystem.theme.LocalC0reColorScheme
import com.elredex.core.designsystem.theme.LocalC0reMotion
import com.elredex.core.designsystem.theme.LocalC0reShapes
import kotlinx.coroutines.launch

/**
 * 焦点可视化节点：单一 Modifier 节点同时承载**焦点缩放**（layout 层 graphicsLayer 缩放，
 * 不重新测量兄弟布局）与**焦点描边**（draw 层在缩放空间内、按内容 [shape] 的精确 outline 绘制）。
 *
 * 兜底：`isFocused || hasFocus`——焦点直接停在本节点上时 isFocused 为真；
 * 焦点落到某个子节点时 hasFocus 为真。两者任一成立即点亮。
 *
 * 动效：缩放与描边 alpha 共用同一份焦点状态，并行播放：缩放用 `motion.emphasized()`，
 * 描边 alpha 用 `motion.standard()`；reduced motion 下直接定格终值（缩放保持 1，描边仍显示）。
 */
internal class FocusIndicationNode(
    private var shape: Shape?,
    private var borderWidth: Dp,
    private var focusedScale: Float,
) : Modifier.Node(),
    FocusEventModifierNode,
    LayoutModifierNode,
    DrawModifierNode,
    CompositionLocalConsumerModifierNode {

    private val scaleAnim = Animatable(1f)
    private val borderAlpha = Animatable(0f)
    private var focused = false

    override fun onFocusEvent(focusState: FocusState) {
        val isFocused = focusState.isFocused || focusState.hasFocus
        // Focus moving between children keeps hasFocus true, so the combined state is unchanged
        // and no animation restarts.
        if (isFocused == focused) return
        focused = isFocused
        animateToFocus()
    }

    fun update(shape: Shape?, borderWidth: Dp, focusedScale: Float) {
        val scaleChanged = this.focusedScale != focusedScale
        this.shape = shape
        this.borderWidth = borderWidth
        this.focusedScale = focusedScale
        // 处于聚焦态时 focusedScale 中途变更须重新驱动缩放动画，否则保留的是过期的目标值。
        if (scaleChanged && focused) animateToFocus()
        invalidateDraw()
    }

    private fun animateToFocus() {
        val motion = currentValueOf(LocalC0reMotion)
        // Under reduced motion the scale stays at 1 while the border alpha still snaps to 1.
        val targetScale = if (focused && !motion.reducedMotion) focusedScale else 1f
        val targetAlpha = if (focused) 1f else 0f
        coroutineScope.launch {
            if (motion.reducedMotion) {
                scaleAnim.snapTo(targetScale)
                borderAlpha.snapTo(targetAlpha)
            } else {
                // Each call launches new coroutines, and a new animateTo on the same Animatable
                // cancels the one in flight, so rapid focus toggles settle on the latest target.
                launch { scaleAnim.animateTo(targetScale, motion.emphasized()) }
                launch { borderAlpha.animateTo(targetAlpha, motion.standard()) }
            }
        }
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val placeable = measurable.measure(constraints)
        // 以内容自身为基准尺寸，缩放看齐无需读取兄弟布局宽度。
        return layout(placeable.width, placeable.height) {
            // The scale is read inside the layer block, so its changes update the layer without
            // re-measuring.
            placeable.placeWithLayer(0, 0) {
                scaleX = scaleAnim.value
                scaleY = scaleAnim.value
            }
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
        val alpha = borderAlpha.value
        val strokePx = borderWidth.toPx()
        // Nothing is drawn while fully transparent or with a zero stroke width.
        if (alpha <= 0f || strokePx <= 0f) return

        val color = currentValueOf(LocalC0reColorScheme).primary
        // A null shape falls back to the theme's medium shape, resolved on every draw.
        val resolvedShape = shape ?: currentValueOf(LocalC0reShapes).medium
        // inset = stroke/2：居中描边完全落在内容边界内。
        val inset = strokePx / 2
        // Example: a 100×40 node with a 4px stroke gives a 96×36 outline shifted by 2, so the
        // stroke's outer edge meets the node bounds. The floor at 0 keeps the size valid when the
        // stroke is wider than the node.
        val outlineSize = Size(
            width = (size.width - strokePx).coerceAtLeast(0f),
            height = (size.height - strokePx).coerceAtLeast(0f),
        )
        val outline = resolvedShape.createOutline(outlineSize, layoutDirection, this)
        val scale = scaleAnim.value
        // The outline is scaled about the center by the same factor as the content so the two stay
        // aligned.
        withTransform({ transform.scale(scale, scale, pivot = center) }) {
            translate(inset, inset) {
                drawOutline(
                    outline = outline,
                    color = color.copy(alpha = alpha),
                    style = Stroke(width = strokePx),
                )
            }
        }
    }
}
