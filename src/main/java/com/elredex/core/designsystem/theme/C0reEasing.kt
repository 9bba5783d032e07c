/*
 * Cubic Bezier easing curves whose four numbers are the control points x1, y1, x2, y2, running
 * from (0,0) to (1,1).
 */
package com.elredex.core.designsystem.theme

import androidx.compose.animation.core.CubicBezierEasing

object C0reEasing {
    /** Standard·E — glatter Slide, kein Overshoot/Bounce */
    val Standard: CubicBezierEasing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    val EmphasizedDecelerate: CubicBezierEasing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    val EmphasizedAccelerate: CubicBezierEasing = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
}
