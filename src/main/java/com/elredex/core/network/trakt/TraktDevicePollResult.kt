/*
 * The outcomes of one poll in the Trakt device-code sign-in.
 */
package com.elredex.core.network.trakt

/** One poll of the device-code flow. */
sealed interface TraktDevicePollResult {
    /**
     * The only result that carries data, namely the issued token.
     */
    data class Authorized(val token: TraktToken) : TraktDevicePollResult

    /** Not confirmed yet: poll again. */
    data object Pending : TraktDevicePollResult
    /**
     * None of these four asks for another poll, unlike Pending and SlowDown.
     */
    data object InvalidCode : TraktDevicePollResult
    data object AlreadyUsed : TraktDevicePollResult
    data object Expired : TraktDevicePollResult
    data object Denied : TraktDevicePollResult

    /** Polled too fast: wait longer before the next poll. */
    data object SlowDown : TraktDevicePollResult
}
