/*
 * Holds motion settings and turns them into Compose animation specs. When reducedMotion is true,
 * most builders return snap() so values jump at once, but shortFade still plays a 90 ms tween.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Immutable

@Immutable
data class C0reMotion(
  val reducedMotion: Boolean = false,
  val standardDampingRatio: Float = 0.85f,
  val standardStiffness: Float = 400f,
  val emphasizedDampingRatio: Float = 0.7f,
  val emphasizedStiffness: Float = 300f,
  val durationShortMs: Int = 150,
  val durationMediumMs: Int = 250,
  val durationLongMs: Int = 400,
  val durationExtraLongMs: Int = 600,
  val pressedScale: Float = 0.96f,
) {
  /**
   * Damping and stiffness are fixed here, so changing the standard or emphasized fields does not
   * affect spatial or effects.
   */
  fun <T> spatial(): FiniteAnimationSpec<T> =
    if (reducedMotion) snap() else spring(dampingRatio = 0.78f, stiffness = 380f)

  fun <T> effects(): FiniteAnimationSpec<T> =
    if (reducedMotion) snap() else spring(dampingRatio = 1f, stiffness = 800f)

  /**
   * Unlike the other builders it never snaps; reduced motion only shortens it to 90 ms.
   */
  fun <T> shortFade(): FiniteAnimationSpec<T> =
    tween(durationMillis = if (reducedMotion) 90 else durationShortMs)

  fun <T> standard(): FiniteAnimationSpec<T> =
    if (reducedMotion) snap()
    else spring(dampingRatio = standardDampingRatio, stiffness = standardStiffness)

  fun <T> emphasized(): FiniteAnimationSpec<T> =
    if (reducedMotion) snap()
    else spring(dampingRatio = emphasizedDampingRatio, stiffness = emphasizedStiffness)

  /**
   * durationMs is ignored under reducedMotion. The default reads durationMediumMs, which is 250 ms
   * unless overridden.
   */
  fun <T> fade(durationMs: Int = durationMediumMs): FiniteAnimationSpec<T> =
    if (reducedMotion) snap() else tween(durationMillis = durationMs)
}
