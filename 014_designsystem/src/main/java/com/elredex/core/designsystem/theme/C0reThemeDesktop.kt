package com.elredex.core.designsystem.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import com.elredex.core.designsystem.glass.rememberGlassCapability

/**
 * Duration of the color crossfade when the theme changes, passed through motion.fade.
 */
private const val THEME_FADE_MS = 350

// ============================================================
// CompositionLocals -- design tokens
// ============================================================
val LocalC0reSpacing = staticCompositionLocalOf { C0reSpacing() }
val LocalC0reRadii = staticCompositionLocalOf { C0reRadii() }
val LocalC0reElevation = staticCompositionLocalOf { C0reElevation() }
val LocalC0reMotion = staticCompositionLocalOf { C0reMotion() }
/**
 * Glass is off by default, so content read outside C0reTheme never gets blur.
 */
val LocalC0reGlass = staticCompositionLocalOf { C0reGlass(false, false) }
val LocalC0reExtendedColors = staticCompositionLocalOf { lightExtendedColors }
/**
 * Not static, because the animated scheme changes every frame during a theme switch; only readers
 * of this local recompose rather than the whole subtree.
 */
val LocalC0reColorScheme = compositionLocalOf { c0reLightColorScheme }
val LocalC0reShapes = staticCompositionLocalOf { c0reShapes }

// ============================================================
// C0reTheme -- desktop theme using MaterialTheme
// ============================================================

@Composable
fun C0reTheme(
  themeMode: C0reThemeMode = C0reThemeMode.SYSTEM,
  @Suppress("UNUSED_PARAMETER") dynamicColor: Boolean = false,
  oledBlack: Boolean = false,
  glassEnabled: Boolean = true,
  content: @Composable () -> Unit,
) {
  val darkTheme = when (themeMode) {
    C0reThemeMode.SYSTEM -> isSystemInDarkTheme()
    C0reThemeMode.LIGHT -> false
    C0reThemeMode.DARK -> true
  }

  // Color scheme (static — no dynamic color on desktop)
  val baseColorScheme = remember(darkTheme, oledBlack) {
    if (darkTheme) {
      // The OLED option applies only in dark mode; the light scheme ignores it.
      if (oledBlack) withOledBlack(c0reDarkColorScheme) else c0reDarkColorScheme
    } else {
      c0reLightColorScheme
    }
  }
  val colorScheme = baseColorScheme

  // Glass capability
  val glassCapability = rememberGlassCapability()
  // Glass is on only when requested and the platform supports blur. Rebuilt when the capability
  // changes.
  val glass = remember(darkTheme, glassEnabled, glassCapability) {
    C0reGlass(
      enabled = glassEnabled && glassCapability.blurSupported,
      isDark = darkTheme,
    )
  }

  // Motion
  val motion = remember(glassCapability.reducedMotion) {
    C0reMotion(glassCapability.reducedMotion)
  }

  // Smooth theme transitions
  val smoothColorScheme = animateC0reColorScheme(colorScheme, motion.fade(THEME_FADE_MS))
  val smoothShapes = c0reShapes

  // MaterialTheme receives the same animated scheme and shapes, so MaterialTheme.colorScheme and
  // LocalC0reColorScheme always agree.
  CompositionLocalProvider(
    LocalC0reSpacing provides C0reSpacing(),
    LocalC0reRadii provides C0reRadii.Default,
    LocalC0reElevation provides C0reElevation(),
    LocalC0reMotion provides motion,
    LocalC0reGlass provides glass,
    LocalC0reExtendedColors provides if (darkTheme) darkExtendedColors else lightExtendedColors,
    LocalC0reColorScheme provides smoothColorScheme,
    LocalC0reShapes provides smoothShapes,
  ) {
    MaterialTheme(
      colorScheme = smoothColorScheme,
      typography = c0reTypography,
      shapes = smoothShapes,
      content = content,
    )
  }
}
