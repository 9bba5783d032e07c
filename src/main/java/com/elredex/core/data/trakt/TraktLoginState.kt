/*
 * Sealed set of Trakt login states: idle, awaiting the user's code entry at a URL, connected, or
 * failed.
 */
package com.elredex.core.data.trakt

sealed interface TraktLoginState {
    data object Idle : TraktLoginState
    data class AwaitingUser(val userCode: String, val verificationUrl: String) : TraktLoginState
    data object Connected : TraktLoginState
    data class Failed(val message: String) : TraktLoginState
}
