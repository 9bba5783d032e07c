/*
 * Splits a PaddingValues into its vertical or horizontal parts, either as new PaddingValues or as
 * padding applied to a Modifier, so each axis can be applied in a different place.
 */
package com.elredex.core.designsystem.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection

/**
 * Behält nur das obere und untere Padding; start und end werden 0.
 */
fun PaddingValues.verticalOnly(): PaddingValues = PaddingValues(
    top = calculateTopPadding(),
    bottom = calculateBottomPadding(),
)

@Composable
fun Modifier.horizontalPadding(padding: PaddingValues): Modifier {
    // Start and end depend on layout direction, which is why this extension must be composable; in
    // right-to-left layouts, start resolves to the right edge.
    val layoutDirection = LocalLayoutDirection.current
    return padding(
        start = padding.calculateStartPadding(layoutDirection),
        end = padding.calculateEndPadding(layoutDirection),
    )
}

/**
 * Top and bottom need no layout direction, so this works outside composition.
 */
fun Modifier.verticalPadding(padding: PaddingValues): Modifier = padding(
    top = padding.calculateTopPadding(),
    bottom = padding.calculateBottomPadding(),
)
