/*
 * Scales a layer in response to the press interactions of an InteractionSource. A coroutine
 * collects the interactions and counts the presses still open. It calls onPressedChanged only when
 * the pressed state flips. That method picks a target scale from the current motion settings and
 * moves the shared Animatable, which only the placement layer block reads.
 */
package com.elredex.core.designsystem.component

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.Constraints

import com.elredex.core.designsystem.haptics.C0reHaptics
import com.elredex.core.designsystem.theme.LocalC0reMotion

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PressScaleNode(
    private var interactionSource: InteractionSource,
    private var pressedScale: Float?,
    private var haptics: C0reHaptics?,
) : Modifier.Node(),
    LayoutModifierNode,
    CompositionLocalConsumerModifierNode {
    private val scale = Animatable(1f)
    /**
     * Held so that starting a new collector cancels the old one, and only one source is observed
     * at a time.
     */
    private var collectJob: Job? = null

    // Whether at least one press is currently active.
    private var pressed = false

    override fun onAttach() {
        startCollecting()
    }

    fun update(
        interactionSource: InteractionSource,
        pressedScale: Float?,
        haptics: C0reHaptics?,
    ) {
        this.pressedScale = pressedScale
        this.haptics = haptics
        // Presses from the old source will never be released through the new one, so the state is
        // reset to unpressed at 1f.
        if (this.interactionSource != interactionSource) {
            this.interactionSource = interactionSource
            pressed = false
            coroutineScope.launch { scale.snapTo(1f) }
            startCollecting()
        }
    }

    private fun startCollecting() {
        collectJob?.cancel()
        collectJob = coroutineScope.launch {
            // A list keeps overlapping presses apart: after Press A, Press B and Release A it
            // still holds B, so the element stays scaled.
            val presses = mutableListOf<PressInteraction.Press>()
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> presses.add(interaction)
                    is PressInteraction.Release -> presses.remove(interaction.press)
                    is PressInteraction.Cancel -> presses.remove(interaction.press)
                }
                // Acting only on transitions means a second press does not tick again or restart
                // the animation.
                val isPressed = presses.isNotEmpty()
                if (isPressed != pressed) {
                    pressed = isPressed
                    onPressedChanged(isPressed)
                }
            }
        }
    }

    private fun onPressedChanged(isPressed: Boolean) {
        if (isPressed) haptics?.tick()
        val motion = currentValueOf(LocalC0reMotion)
        // With pressedScale null and reduced motion off, a press targets motion.pressedScale;
        // under reduced motion the target is 1f, so pressing shows no scale change.
        val target = if (!isPressed || motion.reducedMotion) {
            1f
        } else {
            pressedScale ?: motion.pressedScale
        }
        coroutineScope.launch {
            if (motion.reducedMotion) {
                scale.snapTo(target)
            } else {
                scale.animateTo(target, motion.spatial())
            }
        }
    }

    // The scale is read only inside the placement layer block.
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            placeable.placeWithLayer(0, 0) {
                scaleX = scale.value
                scaleY = scale.value
            }
        }
    }
}
