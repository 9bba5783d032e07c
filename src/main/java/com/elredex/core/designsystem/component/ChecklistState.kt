package com.elredex.core.designsystem.component

/** Progress state of a checklist item. */
enum class ChecklistState {
    Pending,
    Running,
    Done,
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes comparisons.
     */
    Failed,
}
