package com.elredex.core.designsystem.component

/**
 * Required, Wrong and LockedOut are the states that the inline PIN strip can show.
 */
enum class ProfilePinIssue {
    /** A PIN-protected profile: the prompt is mandatory. */
    Required,
    Wrong,
    /**
     * canSubmit refuses every PIN, of any length, while this issue is set.
     */
    LockedOut,
}
