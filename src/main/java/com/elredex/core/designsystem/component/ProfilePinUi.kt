package com.elredex.core.designsystem.component

/** Drives the inline PIN strip shown when switching to a PIN-protected profile. */
data class ProfilePinUi(
    val targetId: Long,
    val issue: ProfilePinIssue,
)
