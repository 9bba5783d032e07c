/*
 * Builds the Compose navigation transitions for forward and back moves from a C0reMotion setting.
 * With reducedMotion set, each of the four functions returns only a short fade. Otherwise it adds
 * slide or scale effects, easing entries with decelerate curves and exits with accelerate curves.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween

// ============================================================
// Navigation Transitions
// ============================================================

object C0reTransitions {

  /**
   * Slide distance is the full width divided by this, so a 1200 px wide screen slides 100 px.
   */
  private const val SLIDE_DIVISOR = 12

  fun enter(motion: C0reMotion = C0reMotion()): EnterTransition = if (motion.reducedMotion) {
    fadeIn(motion.shortFade())
  } else {
    // The second tween argument is a 60 ms delay, so the fade starts after the slide and scale are
    // already moving.
    fadeIn(tween(motion.durationMediumMs, 60, C0reEasing.EmphasizedDecelerate))
      .plus(
        slideInHorizontally(
          tween(motion.durationLongMs, easing = C0reEasing.EmphasizedDecelerate)
        ) { it / SLIDE_DIVISOR }
      )
      .plus(
        scaleIn(
          tween(motion.durationLongMs, easing = C0reEasing.EmphasizedDecelerate),
          initialScale = 0.96f,
        )
      )
  }

  fun exit(motion: C0reMotion = C0reMotion()): ExitTransition = if (motion.reducedMotion) {
    fadeOut(motion.shortFade())
  } else {
    // Fades over the short duration, so the screen is gone before its medium-length shrink to 0.98
    // ends.
    fadeOut(tween(motion.durationShortMs, easing = C0reEasing.EmphasizedAccelerate))
      .plus(
        scaleOut(
          tween(motion.durationMediumMs, easing = C0reEasing.EmphasizedAccelerate),
          targetScale = 0.98f,
        )
      )
  }

  fun popEnter(motion: C0reMotion = C0reMotion()): EnterTransition = if (motion.reducedMotion) {
    fadeIn(motion.shortFade())
  } else {
    // Going back, the revealed screen settles from 1.03 to full size after a 40 ms fade delay,
    // with no slide.
    fadeIn(tween(motion.durationMediumMs, 40, C0reEasing.EmphasizedDecelerate))
      .plus(
        scaleIn(
          tween(motion.durationLongMs, easing = C0reEasing.EmphasizedDecelerate),
          initialScale = 1.03f,
        )
      )
  }

  fun popExit(motion: C0reMotion = C0reMotion()): ExitTransition = if (motion.reducedMotion) {
    fadeOut(motion.shortFade())
  } else {
    // Moves the leaving screen right by a twelfth of its width, reversing the forward enter slide.
    fadeOut(tween(motion.durationShortMs, easing = C0reEasing.EmphasizedAccelerate))
      .plus(
        slideOutHorizontally(
          tween(motion.durationMediumMs, easing = C0reEasing.EmphasizedAccelerate)
        ) { it / SLIDE_DIVISOR }
      )
  }
}
