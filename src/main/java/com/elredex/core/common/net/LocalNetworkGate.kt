package com.elredex.core.common.net

import com.elredex.core.common.AppError

import kotlinx.coroutines.flow.StateFlow

/**
 * Permission gate for local-network access. ensureFor leaves non-local URLs unprompted, and
 * mapError returns null for unrelated failures.
 */
interface LocalNetworkGate {
    /** Latest grant state. */
    val status: StateFlow<Boolean>

    /** Triggers the system permission dialog if not granted; returns latest state. */
    suspend fun ensureGranted(): Boolean

    /** Like [ensureGranted] but only prompts when the actionable URL targets the local network. */
    suspend fun ensureFor(url: String): Boolean

    /** Opens this app's system settings page. */
    fun openAppSettings()

    /** Translates a network [Throwable] into an [AppError] when it matches a denied local-network call. */
    fun mapError(url: String, t: Throwable): AppError?
}
