package com.elredex.core.designsystem.haptics

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Returns no-op haptics stub on Desktop. */
@Composable
fun rememberC0reHaptics(enabled: Boolean): C0reHaptics = remember(enabled) { C0reHaptics(enabled) }
