/*
 * Turns a target Material 3 ColorScheme into one whose listed color roles animate toward the
 * target, so a scheme switch such as light to dark fades instead of jumping.
 * animateC0reColorScheme copies the target and replaces each listed role with the current value
 * from animateC0reColor. animateC0reColor wraps animateColorAsState with the shared spec and uses
 * the role name as its label. Each role keeps its own animation state in composition, so the calls
 * must run unconditionally and in the same order on every recomposition.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named in the copy call keep the target value and switch instantly, so adding a role
 * means adding one more animateC0reColor call. With a 300 ms tween as spec, primary moving from
 * one blue to another passes through blended colors for 300 ms. A new target arriving
 * mid-animation continues from the color currently shown.
 */
@Composable
fun animateC0reColorScheme(
    target: ColorScheme,
    spec: AnimationSpec<Color>,
): ColorScheme {
    // Every role reads its state's value, so callers recompose on each frame while any role is
    // animating. Once all animations settle, the returned scheme equals the target.
    return target.copy(
        primary = animateC0reColor(target.primary, spec, "primary"),
        onPrimary = animateC0reColor(target.onPrimary, spec, "onPrimary"),
        primaryContainer = animateC0reColor(target.primaryContainer, spec, "primaryContainer"),
        onPrimaryContainer = animateC0reColor(target.onPrimaryContainer, spec, "onPrimaryContainer"),
        inversePrimary = animateC0reColor(target.inversePrimary, spec, "inversePrimary"),
        secondary = animateC0reColor(target.secondary, spec, "secondary"),
        onSecondary = animateC0reColor(target.onSecondary, spec, "onSecondary"),
        secondaryContainer = animateC0reColor(target.secondaryContainer, spec, "secondaryContainer"),
        onSecondaryContainer = animateC0reColor(target.onSecondaryContainer, spec, "onSecondaryContainer"),
        tertiary = animateC0reColor(target.tertiary, spec, "tertiary"),
        onTertiary = animateC0reColor(target.onTertiary, spec, "onTertiary"),
        tertiaryContainer = animateC0reColor(target.tertiaryContainer, spec, "tertiaryContainer"),
        onTertiaryContainer = animateC0reColor(target.onTertiaryContainer, spec, "onTertiaryContainer"),
        background = animateC0reColor(target.background, spec, "background"),
        onBackground = animateC0reColor(target.onBackground, spec, "onBackground"),
        surface = animateC0reColor(target.surface, spec, "surface"),
        onSurface = animateC0reColor(target.onSurface, spec, "onSurface"),
        surfaceVariant = animateC0reColor(target.surfaceVariant, spec, "surfaceVariant"),
        onSurfaceVariant = animateC0reColor(target.onSurfaceVariant, spec, "onSurfaceVariant"),
        surfaceTint = animateC0reColor(target.surfaceTint, spec, "surfaceTint"),
        inverseSurface = animateC0reColor(target.inverseSurface, spec, "inverseSurface"),
        inverseOnSurface = animateC0reColor(target.inverseOnSurface, spec, "inverseOnSurface"),
        error = animateC0reColor(target.error, spec, "error"),
        onError = animateC0reColor(target.onError, spec, "onError"),
        errorContainer = animateC0reColor(target.errorContainer, spec, "errorContainer"),
        onErrorContainer = animateC0reColor(target.onErrorContainer, spec, "onErrorContainer"),
        outline = animateC0reColor(target.outline, spec, "outline"),
        outlineVariant = animateC0reColor(target.outlineVariant, spec, "outlineVariant"),
        surfaceBright = animateC0reColor(target.surfaceBright, spec, "surfaceBright"),
        surfaceDim = animateC0reColor(target.surfaceDim, spec, "surfaceDim"),
        surfaceContainerLowest = animateC0reColor(target.surfaceContainerLowest, spec, "surfaceContainerLowest"),
        surfaceContainerLow = animateC0reColor(target.surfaceContainerLow, spec, "surfaceContainerLow"),
        surfaceContainer = animateC0reColor(target.surfaceContainer, spec, "surfaceContainer"),
        surfaceContainerHigh = animateC0reColor(target.surfaceContainerHigh, spec, "surfaceContainerHigh"),
        surfaceContainerHighest = animateC0reColor(target.surfaceContainerHighest, spec, "surfaceContainerHighest"),
    )
}

/**
 * The label only names the animation for tooling such as animation inspection and does not change
 * the animated value.
 */
@Composable
private fun animateC0reColor(
    target: Color,
    animationSpec: AnimationSpec<Color>,
    label: String,
): Color {
    // On first composition the state starts at the target, so the initial scheme appears without
    // animation. Only later target changes animate.
    return animateColorAsState(
        targetValue = target,
        animationSpec = animationSpec,
        label = label,
    ).value
}
