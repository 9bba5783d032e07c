/*
 * Lists the outcomes that profile operations report, from success through name, lookup and
 * deletion errors to PIN checks and lockouts.
 */
package com.elredex.core.data.profile

sealed interface ProfileResult {
    data object Done : ProfileResult
    data object InvalidName : ProfileResult
    data object DuplicateName : ProfileResult
    data object NotFound : ProfileResult
    data object CannotDeleteDefault : ProfileResult
    data object PinRequired : ProfileResult
    data class WrongPin(val remainingAttempts: Int) : ProfileResult
    data class LockedOut(val untilMs: Long) : ProfileResult
}
