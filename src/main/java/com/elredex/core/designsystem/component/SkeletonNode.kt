package com.elredex.core.designsystem.component

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawOutline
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

/**
 * The skeleton placeholder node: a base fill in the given shape, with an optional shimmer
 * sweep that invalidates **draw only**.
 */
class SkeletonNode(
    private var shape: Shape?,
    private var animated: Boolean?,
) : Modifier.Node(),
    DrawModifierNode,
    SemanticsModifierNode,
    CompositionLocalConsumerModifierNode {
    /**
     * Normalized sweep position, written once per frame by the shimmer loop. A plain field:
     * every write is followed by `invalidateDraw()`.
     *
     * The skeleton animates iff a frame loop is running ([shimmerJob]).
     */
    var progress: Float = -1f
    private var shimmerJob: Job? = null

    /**
     * A skeleton is decoration: it clears the semantics of everything below it and adds
     * none of its own.
     */
    override val shouldClearDescendantSemantics: Boolean
        get() = true

    /**
     * Adds no properties of its own, so with descendants cleared the skeleton contributes no
     * semantics.
     */
    override fun SemanticsPropertyReceiver.applySemantics() = Unit

    /**
     * Runs on attach because coroutineScope and composition locals can be used only while the node
     * is attached.
     */
    override fun onAttach() = restartShimmer()

    override fun onDetach() {
        // Nulling the job also hides the sweep, since shimmerVisible checks it.
        shimmerJob?.cancel()
        shimmerJob = null
    }

    fun update(
        shape: Shape?,
        animated: Boolean?,
    ) {
        // Compared before the fields are overwritten; a shape-only change redraws without
        // restarting the loop.
        val modeChanged = this.animated != animated
        this.shape = shape
        this.animated = animated
        if (modeChanged) restartShimmer()
        invalidateDraw()
    }

    /** Explicit [animated] wins; otherwise the motion token's reduced-motion answer. */
    private fun isShimmering(): Boolean = animated ?: !currentValueOf(LocalC0reMotion).reducedMotion

    /**
     * (Re)starts the sweep — or tears it down. Called on attach and when the mode flips; any
     * running loop is cancelled first and [progress] is reset.
     */
    private fun restartShimmer() {
        shimmerJob?.cancel()
        shimmerJob = null
        progress = -1f
        if (!isShimmering()) return // static skeleton: only the base fill is drawn

        shimmerJob =
            coroutineScope.launch {
                // Anchored to the first frame, so every start or restart begins with the band off
                // the left edge.
                var startMs = -1L
                while (true) {
                    withInfiniteAnimationFrameNanos { frameNanos ->
                        val frameMs = frameNanos / 1_000_000L
                        if (startMs < 0) startMs = frameMs
                        // One sweep every 1.3 s, moving from -1 to 1.6 times the width.
                        val fraction = ((frameMs - startMs) % SHIMMER_DURATION_MS).toFloat() / SHIMMER_DURATION_MS
                        progress = -1f + 2.6f * fraction
                        invalidateDraw()
                    }
                }
            }
    }

    override fun ContentDrawScope.draw() {
        val palette = currentValueOf(LocalC0reColorScheme)
        val dark = currentValueOf(LocalC0reGlass).isDark

        // Highlight colours of the sweep, per theme.
        val highlightPeak =
            if (dark) C0reBrand.azure.copy(alpha = 0.22f) else C0reBrand.sky.copy(alpha = 0.45f)
        val highlightCore =
            if (dark) C0reBrand.ice.copy(alpha = 0.10f) else Color.White.copy(alpha = 0.7f)
        // A null shape falls back to the theme's small shape.
        val currentShape = shape ?: currentValueOf(LocalC0reShapes).small
        val outline = currentShape.createOutline(size, layoutDirection, this)
        // The base fill is always drawn; the sweep only overlays it.
        drawOutline(outline, color = palette.surfaceContainerHighest)
        if (shimmerVisible()) {
            val width = size.width
            // The band is 0.6 of the width wide, starting at the current sweep position.
            val band = width * 0.6f
            val left = width * progress
            val sweep =
                Brush.horizontalGradient(
                    colors =
                        listOf(
                            Color.Transparent,
                            highlightPeak,
                            highlightCore,
                            highlightPeak,
                            Color.Transparent,
                        ),
                    startX = left,
                    endX = left + band,
                )
            // Drawing through the same outline keeps the sweep inside the shape.
            drawOutline(outline, brush = sweep)
        }
    }

    /** The sweep is drawn only while its frame loop is running. */
    private fun shimmerVisible() = shimmerJob != null
}
