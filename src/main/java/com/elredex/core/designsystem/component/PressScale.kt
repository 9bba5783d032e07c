package com.elredex.core.designsystem.component

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier

import com.elredex.core.designsystem.haptics.C0reHaptics

/**
 * Scales the element down slightly while pressed, and back up on release.
 *
 * Scale amount and spring come from [com.elredex.core.designsystem.theme.C0reMotion]
 * ([C0reMotion.pressedScale], [C0reMotion.spatial]); pass [pressedScale] to
 * override per call site. Pass [haptics] to also tick on press-down.
 * Under reduced motion ([C0reMotion.reducedMotion]) the scale change is
 * instant rather than spring-driven.
 */
public fun Modifier.pressScale(
    interactionSource: InteractionSource,
    pressedScale: Float? = null,
    haptics: C0reHaptics? = null,
): Modifier = this then PressScaleElement(interactionSource, pressedScale, haptics)
