package com.elredex.core.designsystem.component

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.elredex.core.designsystem.theme.C0reBrand
import com.elredex.core.designsystem.theme.LocalC0reColorScheme
import com.elredex.core.designsystem.theme.LocalC0reGlass
import com.elredex.core.designsystem.theme.LocalC0reMotion
import com.elredex.core.designsystem.theme.LocalC0reShapes
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SkeletonNode(
    private var shape: Shape?,
    private var animated: Boolean?,
) : Modifier.Node(),
    DrawModifierNode,
    SemanticsModifierNode,
    CompositionLocalConsumerModifierNode {

    /**
     * -1 means no frame yet; drawn then, the band lies from -1 to -0.4 of the width, fully left of
     * the shape.
     */
    private var progress = -1f
    private var shimmerJob: Job? = null

    /**
     * Clearing descendant semantics while adding none hides the placeholder's content from
     * accessibility services.
     */
    override val shouldClearDescendantSemantics: Boolean
        get() = true

    override fun SemanticsPropertyReceiver.applySemantics() {}

    override fun onAttach() {
        restartShimmer()
    }

    override fun onDetach() {
        shimmerJob?.cancel()
        shimmerJob = null
    }

    fun update(
        shape: Shape?,
        animated: Boolean?,
    ) {
        // Only a change of animated restarts the shimmer; a shape change needs just a redraw.
        val animator = this.animated != animated
        this.shape = shape
        this.animated = animated
        if (animator) restartShimmer()
        invalidateDraw()
    }

    /**
     * A null animated defers to the theme's reduced-motion setting.
     */
    private fun isShimmering(): Boolean =
        animated ?: !currentValueOf(LocalC0reMotion).reducedMotion

    private fun restartShimmer() {
        shimmerJob?.cancel()
        shimmerJob = null
        progress = -1f
        if (!isShimmering()) return
        shimmerJob = coroutineScope.launch {
            var startMs = -1L
            while (true) {
                withInfiniteAnimationFrameMillis { frameMs ->
                    if (startMs < 0L) startMs = frameMs
                    // Elapsed time wraps at the shimmer duration, so progress cycles through [0,
                    // 1), and each restart begins at 0 on its first frame.
                    progress = ((frameMs - startMs) % C0reDurations.shimmer)
                        .toFloat() / C0reDurations.shimmer
                    invalidateDraw()
                }
            }
        }
    }

    override fun ContentDrawScope.draw() {
        val base = currentValueOf(LocalC0reColorScheme).surfaceContainerHighest
        val dark = currentValueOf(LocalC0reGlass).isDark
        val sweep =
            if (dark) C0reBrand.azure.copy(alpha = 0.22f)
            else C0reBrand.sky.copy(alpha = 0.45f)
        val sweepCenter =
            if (dark) C0reBrand.ice.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.7f)
        val resolvedShape = shape ?: currentValueOf(LocalC0reShapes).small
        val outline = resolvedShape.createOutline(size, layoutDirection, this)
        drawOutline(outline, base)

        if (shimmerVisible()) {
            // The band starts at progress × width and spans 0.6 of the width; at progress 0.5 it
            // covers 0.5 to 1.1 of the width, clipped by the outline.
            val bandWidth = size.width * 0.6f
            val x = size.width * progress
            drawOutline(
                outline,
                Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        sweep,
                        sweepCenter,
                        sweep,
                        Color.Transparent,
                    ),
                    startX = x,
                    endX = x + bandWidth,
                ),
            )
        }
    }

    /**
     * Visibility follows the job, not progress, so onDetach and a non-shimmering restart both
     * switch the sweep off by nulling it.
     */
    private fun shimmerVisible(): Boolean =
        shimmerJob != null
}
