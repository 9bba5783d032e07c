/*
 * Spacing scale from 2 to 48 dp. Fields are read-only, so a changed scale needs copy().
 */
package com.elredex.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
data class C0reSpacing(
  val xxs: Dp = 2.dp,
  val xs: Dp = 4.dp,
  val s: Dp = 8.dp,
  val m: Dp = 12.dp,
  val l: Dp = 16.dp,
  val xl: Dp = 24.dp,
  val xxl: Dp = 32.dp,
  val xxxl: Dp = 48.dp,
)
