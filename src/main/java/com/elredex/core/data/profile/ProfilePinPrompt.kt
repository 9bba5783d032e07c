package com.elredex.core.data.profile

/**
 * Pairs the profile switch target with the result of its PIN verification.
 */
data class ProfilePinPrompt(
    val targetId: Long,
    val result: ProfileResult,
)
