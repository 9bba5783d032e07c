package com.elredex.core.model

import kotlinx.serialization.Serializable

/**
 * A local app profile. A "Kids" profile sees only the categories that are not locked; the lock
 * flag lives on the category itself (Category.isLocked).
 */
@Serializable
data class Profile(
    val id: Long,
    val name: String,
    val isKids: Boolean = false,
) {
    /**
     * isDefault checks only the id, so a seed profile renamed away from DEFAULT_NAME still counts
     * as default.
     */
    companion object {
        /** Id of the seed default profile. */
        const val DEFAULT_ID = 1L
        const val DEFAULT_NAME = "Default"
        const val MAX_NAME_LENGTH = 32
    }

    /** True for the seed default profile. */
    val isDefault: Boolean get() = id == DEFAULT_ID
}
