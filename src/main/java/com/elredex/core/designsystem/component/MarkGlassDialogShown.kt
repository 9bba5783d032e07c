package com.elredex.core.designsystem.component

import androidx.compose.runtime.MutableState

/**
 * Marks the glass dialog as shown.
 */
private suspend fun markGlassDialogShown(
    isDialogShown: MutableState<Boolean>,
) {
    // Writing this state notifies every reader that the dialog was shown.
    isDialogShown.value = true
}
