/*
 * Modifier element that builds a FocusIndicationNode from its three settings and later passes new
 * settings to that node. As a data class, its equals compares all three values, which Compose uses
 * to decide whether to call update.
 */
package com.elredex.core.designsystem.focus

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Dp

data class FocusIndicationElement(
    val shape: Shape?,
    val borderWidth: Dp,
    val focusedScale: Float,
) : ModifierNodeElement<FocusIndicationNode>() {
    override fun create(): FocusIndicationNode =
        FocusIndicationNode(
            shape = shape,
            borderWidth = borderWidth,
            focusedScale = focusedScale,
        )

    /**
     * Reuses the existing node and hands it the current values instead of creating a new one.
     */
    override fun update(node: FocusIndicationNode) {
        node.update(
            shape = shape,
            borderWidth = borderWidth,
            focusedScale = focusedScale,
        )
    }

    /**
     * Shows the three settings to inspection tools under the name c0reFocusIndication.
     */
    override fun InspectorInfo.inspectableProperties() {
        name = "c0reFocusIndication"
        properties["shape"] = shape
        properties["borderWidth"] = borderWidth
        properties["focusedScale"] = focusedScale
    }
}
