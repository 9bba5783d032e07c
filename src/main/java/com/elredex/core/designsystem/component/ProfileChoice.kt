package com.elredex.core.designsystem.component

/** A profile as shown in the switcher. */
data class ProfileChoice(
    val id: Long,
    val name: String,
    val isKids: Boolean,
    val isDefault: Boolean = false,
)
