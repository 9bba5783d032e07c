package com.elredex.core.designsystem.component

/**
 * Label set for the multi-select texts. Static fields are plain strings; templated
 * fields are functions of an entry's label.
 */
data class MultiSelectTexts(
    val reset: String,
    val done: String,
    val orderHint: String,
    val customLabel: String,
    val add: String,
    val moveUp: (String) -> String,
    val moveDown: (String) -> String,
    val remove: (String) -> String,
)
