package com.elredex.core.designsystem.component

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that propagates text changes to the current callback.
 */
private class GlassTextFieldCollector(
    private val currentValue: State<String>,
    private val currentOnValueChange: State<(String) -> Unit>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Values equal to the current text are skipped, so the callback fires only for real
        // changes.
        if (value != currentValue.value) currentOnValueChange.value(value)
    }
}
