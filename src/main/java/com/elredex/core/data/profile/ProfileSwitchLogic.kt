/*
 * Turns a switch result into a PIN prompt for the target id when it is PIN-related, otherwise
 * null.
 */
package com.elredex.core.data.profile

object ProfileSwitchLogic {
    fun promptFor(targetId: Long, result: ProfileResult): ProfilePinPrompt? = when (result) {
        ProfileResult.PinRequired,
        is ProfileResult.WrongPin,
        is ProfileResult.LockedOut -> ProfilePinPrompt(targetId, result)
        else -> null
    }
}
