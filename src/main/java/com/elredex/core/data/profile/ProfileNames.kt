package com.elredex.core.data.profile

import com.elredex.core.model.Profile

/**
 * Profile name rules.
 *
 * Names are trimmed and capped at 32 characters. Uniqueness is checked case-insensitively,
 * optionally ignoring the profile with [Profile.id] equal to `ignoreId`.
 */
object ProfileNames {

    fun normalize(name: String): String = name.trim().take(Profile.MAX_NAME_LENGTH)

    fun validate(
        name: String,
        existing: List<Profile>,
        ignoreId: Long? = null,
    ): ProfileResult? {
        val normalized = normalize(name)
        // Whitespace-only input trims to empty and is rejected before the duplicate scan.
        if (normalized.isEmpty()) return ProfileResult.InvalidName
        // With ignoreId null no profile is skipped; "  Kids " matches a stored "kids".
        val duplicate = existing.any { profile ->
            profile.id != ignoreId && profile.name.equals(normalized, ignoreCase = true)
        }
        if (duplicate) return ProfileResult.DuplicateName
        return null
    }
}
