/*
 * Time styles come from three c0reTypography styles through tabularNumbers and are read when the
 * object is first used.
 */
package com.elredex.core.designsystem.theme

object C0reTextStyles {
  val timeLarge = c0reTypography.titleMedium.tabularNumbers()
  val timeMedium = c0reTypography.labelLarge.tabularNumbers()
  val timeSmall = c0reTypography.labelSmall.tabularNumbers()
}
