package com.elredex.core.designsystem.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable

/** Desktop has no dynamic color, so this always returns null and the static scheme is used. */
@Composable
fun platformDynamicColorScheme(enabled: Boolean, isDark: Boolean): ColorScheme? = null
