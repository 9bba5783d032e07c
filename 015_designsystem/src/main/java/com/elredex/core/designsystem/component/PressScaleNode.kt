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

class PressScaleNode(
    private var interactionSource: InteractionSource,
    private var pressedScale: Float?,
    private var haptics: C0reHaptics?,
) : Modifier.Node(),
    LayoutModifierNode,
    CompositionLocalConsumerModifierNode {

    private val scale = Animatable(1f)
    private var pressed = false
    private var collectJob: Job? = null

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
        // A new source starts with an empty press list, so a press held on the old source is
        // dropped and the scale returns to 1 at once.
        if (this.interactionSource != interactionSource) {
            this.interactionSource = interactionSource
            pressed = false
            coroutineScope.launch { scale.snapTo(1f) }
            startCollecting()
        }
    }

    private fun startCollecting() {
        // Cancelling first leaves exactly one collector updating pressed.
        collectJob?.cancel()
        collectJob = coroutineScope.launch {
            // Active presses; the node stays pressed while any of them is unreleased.
            val presses = ArrayList<PressInteraction.Press>()
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> presses.add(interaction)
                    is PressInteraction.Release -> presses.remove(interaction.press)
                    is PressInteraction.Cancel -> presses.remove(interaction.press)
                }
                val isPressed = presses.isNotEmpty()
                // Only transitions act, so a second finger on an already pressed node neither
                // ticks haptics nor restarts the animation.
                if (isPressed != pressed) {
                    pressed = isPressed
                    onPressedChanged(isPressed)
                }
            }
        }
    }

    private fun onPressedChanged(isPressed: Boolean) {
        if (isPressed) {
            haptics?.tick()
        }
        val motion = currentValueOf(LocalC0reMotion)
        val target = when {
            // With reduced motion the haptic tick still fires but the scale stays at 1; an
            // explicit pressedScale overrides the theme value.
            isPressed && !motion.reducedMotion -> pressedScale ?: motion.pressedScale
            else -> 1f
        }
        coroutineScope.launch { motion.animatePressScale(scale, target) }
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            // Scale is read inside the layer block, so animation frames update only the layer,
            // without remeasuring or relayout.
            placeable.placeWithLayer(0, 0) {
                scaleX = scale.value
                scaleY = scale.value
            }
        }
    }
}
