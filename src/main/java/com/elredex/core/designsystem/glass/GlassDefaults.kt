package com.elredex.core.designsystem.glass

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.elredex.core.designsystem.theme.C0reBrand
import com.elredex.core.designsystem.theme.C0reTheme

/** Produces the [GlassStyle] each thickness resolves to, derived from the active theme. */
public object GlassDefaults {

    /**
     * The full [GlassStyle] for [thickness], using the theme's glass tokens and the host
     * Material colors. The result is remembered until those inputs change.
     */
    @Composable
    public fun style(thickness: GlassThickness = GlassThickness.Regular): GlassStyle {
        // Composition values are read here, outside remember, because its block is not composable;
        // each one is passed as a key instead.
        val glass = C0reTheme.glass
        val colors = MaterialTheme.colorScheme
        val level = when (thickness) {
            GlassThickness.Thin -> glass.thin
            GlassThickness.Regular -> glass.regular
            GlassThickness.Thick -> glass.thick
        }
        val dark = glass.isDark
        val baseSurface = colors.surface
        val baseContainer = if (glass.isDark) colors.surfaceContainer else colors.surfaceContainerLowest
        val hairlineTintSource = colors.outlineVariant

        // Every input used in the block must be a key, or a theme change would keep serving the
        // old style.
        return remember(glass, level, dark, baseSurface, baseContainer, hairlineTintSource) {
            val tintColor = when {
                dark -> C0reBrand.ice.copy(alpha = level.darkTintAlpha)
                else -> lerp(Color.White, C0reBrand.azure, 0.10f)
                    .copy(alpha = level.lightTintAlpha)
            }
            // Fallback fill, derived from the host surface tone (brand-tinted on light).
            val fallbackFill = when {
                // Fallback alpha is the same for every thickness; only tint alpha and blur radius
                // follow level.
                dark -> baseContainer.copy(alpha = glass.fallbackAlpha)
                else -> lerp(baseContainer, C0reBrand.azure, 0.10f)
                    .copy(alpha = glass.fallbackAlpha)
            }
            // Hairline border: subtle white (dark) / outline-variant gradient (light).
            val border = when {
                // Border runs top to bottom: white 22% to 5% on dark, outlineVariant 45% to full
                // on light.
                dark -> Brush.verticalGradient(
                    listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.05f)),
                )
                else -> Brush.verticalGradient(
                    listOf(hairlineTintSource.copy(alpha = 0.45f), hairlineTintSource),
                )
            }
            // Top specular highlight: faint white streak in dark; white streak fading to an
            // azure wash in light.
            val highlight = when {
                // Dark highlight is gone by the midpoint; light clears at 35% and ends in a 10%
                // azure wash at the bottom.
                dark -> Brush.verticalGradient(
                    0.0f to Color.White.copy(alpha = 0.07f),
                    0.5f to Color.Transparent,
                )
                else -> Brush.verticalGradient(
                    0.0f to Color.White.copy(alpha = 0.55f),
                    0.35f to Color.Transparent,
                    1.0f to C0reBrand.azure.copy(alpha = 0.10f),
                )
            }

            GlassStyle(
                blurEnabled = glass.blurEnabled,
                blurRadius = level.blurRadius,
                tint = tintColor,
                fallbackColor = fallbackFill,
                hairlineWidth = glass.hairlineWidth,
                hairline = border,
                highlight = highlight,
                blurSpec = createBlurSpec(
                    level.blurRadius,
                    tintColor,
                    baseSurface,
                    fallbackFill,
                ),
            )
        }
    }

}
