/*
 * Builds the design-system theme and exposes its tokens. The C0reTheme function picks light or
 * dark mode and a color scheme, derives glass and motion settings from the platform capability,
 * then provides them as composition locals and wraps the content in MaterialTheme. The C0reTheme
 * object's getters read these values back. They return the provided values only beneath a
 * C0reTheme call; anywhere else the locals fall back to their default factories.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import com.elredex.core.designsystem.glass.rememberGlassCapability

/**
 * Access point for the C0re design system. Use inside any `@Composable` to read tokens.
 *
 *     val c = C0reTheme.colors
 *     val s = C0reTheme.spacing
 */
public object C0reTheme {
    /**
     * Reads MaterialTheme rather than a C0re local, so it returns the animated scheme and shifts
     * mid-fade while the theme changes.
     */
    public val colors: ColorScheme
        @Composable
        @ReadOnlyComposable
        get() = MaterialTheme.colorScheme

    /**
     * These colors are not animated: they switch at once with dark mode while colors is still
     * fading.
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

/**
 * Static locals: when a provided value changes, everything beneath the provider recomposes. These
 * defaults apply only outside C0reTheme.
 */
val LocalC0reSpacing = staticCompositionLocalOf { C0reSpacing() }
val LocalC0reRadii = staticCompositionLocalOf { C0reRadii() }
val LocalC0reElevation = staticCompositionLocalOf { C0reElevation() }
val LocalC0reMotion = staticCompositionLocalOf { C0reMotion() }
/**
 * Outside the theme, glass reports no blur and light mode.
 */
val LocalC0reGlass = staticCompositionLocalOf { C0reGlass(blurEnabled = false, isDark = false) }
val LocalC0reExtendedColors = staticCompositionLocalOf { lightExtendedColors }

/** The animated color scheme currently in use by the theme. */
val LocalC0reColorScheme = compositionLocalOf<ColorScheme> { c0reLightColorScheme }
val LocalC0reShapes = staticCompositionLocalOf { c0reShapes }

/**
 * The single theme entry point. Resolves dark mode from [themeMode], picks the color scheme,
 * builds glass and motion settings from the platform capability, and provides them as
 * composition locals around [MaterialTheme].
 */
@Composable
fun C0reTheme(
    themeMode: C0reThemeMode = C0reThemeMode.SYSTEM,
    dynamicColor: Boolean = false,
    oledBlack: Boolean = false,
    glassEnabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // SYSTEM follows the device setting and re-evaluates when that setting changes.
    val isDark = when (themeMode) {
        C0reThemeMode.SYSTEM -> isSystemInDarkTheme()
        C0reThemeMode.LIGHT -> false
        C0reThemeMode.DARK -> true
    }

    val dynamicScheme = platformDynamicColorScheme(dynamicColor, isDark)
    // Keyed on every input, so the OLED variant is rebuilt only when needed. The OLED option only
    // takes effect in dark mode: DARK with oledBlack gives withOledBlack, while LIGHT with
    // oledBlack keeps the base scheme.
    val scheme = remember(isDark, dynamicScheme, oledBlack) {
        // A null dynamic scheme falls back to the built-in scheme for the current mode.
        val base = dynamicScheme ?: if (isDark) c0reDarkColorScheme else c0reLightColorScheme
        if (isDark && oledBlack) base.withOledBlack() else base
    }

    val capability = rememberGlassCapability()
    val glass = remember(isDark, glassEnabled, capability) {
        // Blur needs both the caller's flag and platform support; if either is false, blur is off.
        C0reGlass(blurEnabled = glassEnabled && capability.blurSupported, isDark = isDark)
    }

    // Motion follows the platform's reduced-motion setting.
    val reducedMotion = capability.reducedMotion
    val motion = remember(reducedMotion) { C0reMotion(reducedMotion) }
    // The fade's animation spec comes from motion, so the reduced-motion setting also governs the
    // theme color transition.
    val animatedScheme = animateC0reColorScheme(scheme, motion.fade(THEME_FADE_MS))

    CompositionLocalProvider(
        LocalC0reSpacing provides C0reSpacing(),
        LocalC0reRadii provides C0reRadii.Default,
        LocalC0reElevation provides C0reElevation(),
        LocalC0reMotion provides motion,
        LocalC0reGlass provides glass,
        LocalC0reExtendedColors provides (if (isDark) darkExtendedColors else lightExtendedColors),
        LocalC0reColorScheme provides animatedScheme,
        LocalC0reShapes provides c0reShapes,
    ) {
        // Receives the same animated scheme as LocalC0reColorScheme, so both ways of reading
        // colors agree.
        MaterialTheme(
            colorScheme = animatedScheme,
            shapes = c0reShapes,
            typography = c0reTypography,
            content = content,
        )
    }
}

/**
 * Theme color fade duration in milliseconds, passed through motion.fade.
 */
private const val THEME_FADE_MS = 350
