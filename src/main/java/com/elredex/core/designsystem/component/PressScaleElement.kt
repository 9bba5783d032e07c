/*
 * Carries the pressScale arguments from composition to a PressScaleNode; as a data class, equal
 * arguments compare equal, so Compose can keep the node and skip update when nothing changed.
 */
package com.elredex.core.designsystem.component

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

import com.elredex.core.designsystem.haptics.C0reHaptics

internal data class PressScaleElement(
    val interactionSource: InteractionSource,
    val pressedScale: Float?,
    val haptics: C0reHaptics?,
) : ModifierNodeElement<PressScaleNode>() {
    override fun create(): PressScaleNode = PressScaleNode(interactionSource, pressedScale, haptics)

    /**
     * Passes new arguments to the existing node instead of creating a new one, so its animation
     * state is kept.
     */
    override fun update(node: PressScaleNode) = node.update(interactionSource, pressedScale, haptics)

    override fun InspectorInfo.inspectableProperties() {
        name = "pressScale"
        properties["interactionSource"] = interactionSource
        properties["pressedScale"] = pressedScale
        properties["haptics"] = haptics
    }
}
