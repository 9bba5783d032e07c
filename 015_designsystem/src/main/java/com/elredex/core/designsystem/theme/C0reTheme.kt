package com.elredex.core.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Access point for the C0re design system. Use inside any `@Composable` to read tokens.
 *
 *     val c = C0reTheme.colors
 *     val s = C0reTheme.spacing
 */
public object C0reTheme {
    /**
     * Colors, typography and shapes come from the nearest MaterialTheme, so a MaterialTheme nested
     * deeper overrides them for its subtree.
     */
    public val colors: ColorScheme
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.colorScheme

    /**
     * Read from a composition local: the nearest provider above the caller supplies the value, and
     * readers recompose when that provided value changes.
     */
    public val extendedColors: C0reExtendedColors
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reExtendedColors.current

    public val typography: Typography
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.typography

    public val shapes: Shapes
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.shapes

    public val spacing: C0reSpacing
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reSpacing.current

    public val radii: C0reRadii
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reRadii.current

    public val elevation: C0reElevation
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reElevation.current

    public val motion: C0reMotion
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reMotion.current

    public val glass: C0reGlass
        @Composable
        @ReadOnlyComposable
        get() = LocalC0reGlass.current
}
