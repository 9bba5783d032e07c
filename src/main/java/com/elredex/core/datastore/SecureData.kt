package com.elredex.core.datastore

import com.elredex.core.datastore.crypto.PinHash
import com.elredex.core.model.SourceCredentials
import kotlinx.serialization.Serializable

/**
 * Secret settings bundled into one serializable payload; [toString] never prints its contents.
 */
@Serializable
data class SecureData(
    // Source credentials keyed by source ID
    val credentials: Map<Long, SourceCredentials> = emptyMap(),
    // Source URL secrets keyed by source ID
    val sourceUrls: Map<Long, SourceUrlSecrets> = emptyMap(),
    // Parental PIN hash
    val parentalPin: PinHash? = null,
    val failedPinAttempts: Int = 0,
    val pinLockedUntil: Long = 0L,
    // Elapsed-realtime timestamp when PIN lockout started (0 = not locked).
    val pinLockStartElapsed: Long = 0L,
    // Duration of lockout in milliseconds.
    val pinLockDurationMs: Long = 0L,
    // Boot count at time of lockout (-1 = unknown).
    val pinLockBootCount: Int = BootClock.UNKNOWN_BOOT_COUNT,
    // Wall clock timestamp at time of lockout.
    val pinLockBootWallMs: Long = 0L,
    // OpenSubtitles API key
    val openSubtitlesApiKey: String? = null,
    // OpenSubtitles username/password
    val openSubtitlesUsername: String? = null,
    val openSubtitlesPassword: String? = null,
    // Trakt API credentials
    val traktClientId: String? = null,
    val traktClientSecret: String? = null,
    val traktTokens: TraktTokens? = null,
) {
    /**
     * A data class would otherwise generate a toString listing every property, including
     * passwords, API keys, tokens and the PIN hash. This fixed string keeps them out of logs and
     * string templates. Copies made with copy() print the same mask.
     */
    override fun toString(): String = "SecureData(***)"
}

/** The same data with no PIN lock: every lock field back to its default. */
internal fun SecureData.withoutLock() = copy(
    pinLockedUntil = 0L,
    pinLockStartElapsed = 0L,
    pinLockDurationMs = 0L,
    pinLockBootCount = BootClock.UNKNOWN_BOOT_COUNT,
    pinLockBootWallMs = 0L,
)
