/*
 * Adds focus indication by appending a FocusIndicationElement to the modifier chain, carrying the
 * shape, border width (3 dp by default) and focused scale (FOCUS_SCALE by default).
 */
package com.elredex.core.designsystem.focus

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

const val FOCUS_SCALE = 1.05f

fun Modifier.c0reFocusIndication(
    shape: Shape? = null,
    borderWidth: Dp = 3.dp,
    focusedScale: Float = FOCUS_SCALE,
): Modifier =
    this then FocusIndicationElement(
        shape = shape,
        borderWidth = borderWidth,
        focusedScale = focusedScale,
    )
