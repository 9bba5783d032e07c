/*
 * Builds dialog properties that turn off the platform default dialog width, so the dialog's
 * content sets its own width.
 */
package com.elredex.core.designsystem.component

import androidx.compose.ui.window.DialogProperties

fun glassDialogProperties(secure: Boolean): DialogProperties = DialogProperties(
    usePlatformDefaultWidth = false,
)
