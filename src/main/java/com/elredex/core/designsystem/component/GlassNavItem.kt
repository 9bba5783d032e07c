package com.elredex.core.designsystem.component

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Navigation destination item.
 *
 * ### Parameters
 * - [label] visible text of the item.
 * - [icon] used for unselected tabs.
 * - [selectedIcon] used for the active tab (defaults to [icon]).
 * - [contentDescription] optional a11y label for the tab.
 */
@Immutable
class GlassNavItem(
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector = icon,
    val contentDescription: String? = null,
)
