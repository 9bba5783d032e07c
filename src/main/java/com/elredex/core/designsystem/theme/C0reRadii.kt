/*
 * Corner radius scale from 8 to 32 dp. Default is a shared all-defaults instance.
 */
package com.elredex.core.designsystem.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
data class C0reRadii(
  val xs: Dp = 8.dp,
  val s: Dp = 12.dp,
  val m: Dp = 16.dp,
  val l: Dp = 24.dp,
  val xl: Dp = 32.dp,
) {
  companion object {
    val Default = C0reRadii()
  }
}
