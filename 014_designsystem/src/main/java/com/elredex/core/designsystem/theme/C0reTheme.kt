package com.elredex.core.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Each getter resolves at the caller's place in the composition, so values come from the nearest
 * enclosing provider and must be read inside composable code.
 */
object C0reTheme {
    val colors: ColorScheme
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.colorScheme

    /**
     * Read from a composition local, not MaterialTheme, so it is supplied separately from the
     * Material color scheme.
     */
    val extendedColors: C0reExtendedColors
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reExtendedColors.current

    val typography: Typography
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.typography

    val shapes: Shapes
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.shapes

    val spacing: C0reSpacing
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reSpacing.current

    val radii: C0reRadii
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reRadii.current

    val elevation: C0reElevation
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reElevation.current

    val motion: C0reMotion
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reMotion.current

    val glass: C0reGlass
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reGlass.current
}
