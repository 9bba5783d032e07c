package com.elredex.core.designsystem.component

/**
 * One selectable option: a [value] and a display [label].
 */
data class MultiSelectOption(
    val value: String,
    val label: String,
)
