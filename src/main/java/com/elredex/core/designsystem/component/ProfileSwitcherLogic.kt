package com.elredex.core.designsystem.component

/** View logic for the profile picker. */
object ProfileSwitcherLogic {
    const val PIN_MIN = 4
    const val PIN_MAX = 8

    /** Digits only, capped at the maximum PIN length. */
    fun sanitizePin(raw: String): String = raw.filter { it in '0'..'9' }.take(PIN_MAX)

    /**
     * Needs at least PIN_MIN digits, and any PIN is refused once the issue is LockedOut.
     */
    fun canSubmit(
        pin: String,
        issue: ProfilePinIssue,
    ): Boolean = pin.length >= PIN_MIN && issue != ProfilePinIssue.LockedOut
}

/** The first letter of up to two words, uppercased: "Anna Maria Berg" gives "AM", "" gives "". */
internal fun initialsOf(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().uppercase() }
