/*
 * Connects the skeleton modifier to SkeletonNode. create builds the node, and update passes new
 * shape and animated values into the node that already exists.
 */
package com.elredex.core.designsystem.component

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

data class SkeletonElement(
    val shape: Shape?,
    val animated: Boolean?,
) : ModifierNodeElement<SkeletonNode>() {
    override fun create(): SkeletonNode = SkeletonNode(shape, animated)
    override fun update(node: SkeletonNode) {
        // The node restarts its shimmer only when animated differs, and always redraws.
        node.update(shape, animated)
    }
    override fun InspectorInfo.inspectableProperties() {
        name = "skeleton"
        properties["shape"] = shape
        properties["animated"] = animated
    }
}
