/*
 * Composable check that always reports a non-television UI by returning false.
 */
package com.elredex.core.designsystem.component

import androidx.compose.runtime.Composable

@Composable
fun isTelevisionUi(): Boolean = false
