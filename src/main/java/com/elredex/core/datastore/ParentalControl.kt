package com.elredex.core.datastore

import androidx.datastore.core.DataStore
import com.elredex.core.common.time.Clock
import com.elredex.core.datastore.crypto.PinHasher
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Parental control: verifies a local PIN (hash stored in DataStore) and
 * locks the child out after too many failed attempts.
 *
 * The lockout must survive both app restarts AND reboots, while NOT relying on the
 * settable wall clock: `elapsedRealtime` is used instead. The lock is stored as its
 * start in elapsed time plus its duration. If the lockout was started in an earlier
 * boot (so that monotonic time has reset), the lock is restarted with its full
 * duration, so a reboot doesn't reset the lock-out.
 *
 * All changes of [SecureData] go through [DataStore.updateData] (a
 * single serialized transaction): otherwise two concurrent verifications could
 * each reset/bump the counter and lose one increment/startLock from the sibling.
 */
@Singleton
class ParentalControl @Inject constructor(
    private val store: DataStore<SecureData>,
    private val hasher: PinHasher,
    private val clock: Clock,
    private val bootClock: BootClock,
) {
    /** The PIN is set (otherwise there is no parental control and everything is allowed). */
    val isPinSet: Flow<Boolean> =
        store.data.map { it.parentalPin != null }.distinctUntilChanged()

    /**
     * Sets (or changes) the PIN. If a PIN already exists, [currentPin] is required
     * to verify first.
     */
    suspend fun setPin(newPin: String, currentPin: String? = null): PinCheck {
        val current = store.data.first()
        if (current.parentalPin != null) {
            // A missing currentPin is checked as an empty string, so it counts as a failed attempt
            // and can start a lock.
            val check = verify(currentPin.orEmpty())
            if (check != PinCheck.Success) return check
        }
        val newHash = hasher.hash(newPin)
        // Any pending lock and the failure counter are cleared together with the PIN change.
        store.updateData { it.withoutLock().copy(parentalPin = newHash, failedPinAttempts = 0) }
        return PinCheck.Success
    }

    /** Removes the PIN after successful verification of the current one. */
    suspend fun clearPin(currentPin: String): PinCheck {
        val check = verify(currentPin)
        if (check == PinCheck.Success) {
            store.updateData { it.withoutLock().copy(parentalPin = null, failedPinAttempts = 0) }
        }
        return check
    }

    /**
     * Verifies the entered PIN. Lockout logic:
     * - every [MAX_ATTEMPTS] failures starts a lock;
     * - lock duration grows with the number of lock rounds ([BASE_LOCK_MS] shl (rounds - 1),
     *   the shift capped at [MAX_LOCK_SHIFT]) — exponential backoff against brute-force;
     * - while there is an active lock, no PIN check is performed (counters do not grow);
     * - on success, all state is reset.
     */
    suspend fun verify(pin: String): PinCheck {
        val current = store.data.first()
        val hash = current.parentalPin ?: return PinCheck.NoPinSet
        // If a lock is active, we do not even attempt a check.
        if (hasLock(current)) {
            // A null here means the lock has expired and activeLock has already cleared it, so the
            // PIN check goes ahead.
            activeLock()?.let { locked -> return locked }
        }

        return if (hasher.verify(pin, hash)) {
            // The reset is written only when there is something to reset, which avoids a DataStore
            // write on every success.
            if (current.failedPinAttempts != 0 || hasLock(current)) {
                store.updateData { it.withoutLock().copy(failedPinAttempts = 0) }
            }
            PinCheck.Success
        } else {
            // The transaction is atomic: the increment + startLock occur atomically,
            // the result is set inside the transform.
            var result: PinCheck = PinCheck.Wrong(0)
            // The result is assigned inside the transform so it matches the state that was
            // actually written.
            store.updateData { before ->
                val attempts = before.failedPinAttempts + 1
                if (attempts % MAX_ATTEMPTS == 0) {
                    val rounds = attempts / MAX_ATTEMPTS
                    // The shift is min(rounds - 1, MAX_LOCK_SHIFT), so round 1 locks for 30 s,
                    // round 2 for 60 s, and round 7 onward for 30_000 shl 6 = 1_920_000 ms (32
                    // min).
                    val durationMs = BASE_LOCK_MS shl (rounds - 1).coerceAtMost(MAX_LOCK_SHIFT)
                    val nowWall = clock.nowMs()
                    result = PinCheck.LockedOut(untilMs = nowWall + durationMs)
                    before.startLock(durationMs, nowWall = nowWall)
                        .copy(failedPinAttempts = attempts)
                } else {
                    // This counts the tries left before the next lock. After 3 failures 5 - 3 = 2
                    // remain, and after 7 failures 5 - 2 = 3 remain, because the counter is not
                    // reset by a lock.
                    result = PinCheck.Wrong(MAX_ATTEMPTS - (attempts % MAX_ATTEMPTS))
                    before.copy(failedPinAttempts = attempts)
                }
            }
            result
        }
    }

    /**
     * Returns [PinCheck.LockedOut] if a lock is active right now (by its elapsed
     * deadline in the current boot), otherwise `null` and finalizes the state.
     */
    private suspend fun activeLock(): PinCheck.LockedOut? {
        var locked: PinCheck.LockedOut? = null
        store.updateData { s ->
            val wallNow = clock.nowMs()
            when {
                // Elapsed-period lock (durationMs set).
                s.pinLockDurationMs > 0L -> {
                    val durationMs = s.pinLockDurationMs
                    if (isSameBoot(s, wallNow)) {
                        val deadline = s.pinLockStartElapsed + durationMs
                        // The remaining time is measured on the monotonic clock, and only the
                        // reported `until` is shown in wall time.
                        val remaining = deadline - bootClock.elapsedRealtimeMs()
                        if (remaining > 0) {
                            locked = PinCheck.LockedOut(untilMs = wallNow + remaining)
                            s
                        } else s.withoutLock()
                    } else {
                        // Interrupted by reboot: restart the lock with its full duration.
                        locked = PinCheck.LockedOut(untilMs = wallNow + durationMs)
                        s.startLock(durationMs = durationMs, nowWall = wallNow)
                    }
                }
                // Wall-clock-only lock: convert to an elapsed lock, capped at MAX_LOCK_MS.
                s.pinLockedUntil > 0L -> {
                    // A lock with only a wall deadline is capped at MAX_LOCK_MS, so a far-future
                    // stored value cannot lock for longer than 32 min. It is then re-anchored on
                    // the elapsed clock.
                    val remaining = (s.pinLockedUntil - wallNow).coerceAtMost(MAX_LOCK_MS)
                    if (remaining > 0) {
                        locked = PinCheck.LockedOut(untilMs = wallNow + remaining)
                        s.startLock(durationMs = remaining, nowWall = wallNow)
                    } else s.withoutLock()
                }
                else -> s
            }
        }
        return locked
    }

    /**
     * Is this a lock from the **current** boot?
     *
     * If both the current and the stored boot count are known, they decide. Otherwise
     * the wall time of the boot is derived and compared with the stored one
     * (least reliable: `bootWall` jumps when the clock changes).
     */
    private fun isSameBoot(s: SecureData, nowWall: Long): Boolean {
        val nowElapsed = bootClock.elapsedRealtimeMs()
        // If time is less than the start of the lock — it's a different boot.
        if (nowElapsed < s.pinLockStartElapsed) return false
        val nowBootCount = bootClock.bootCount()
        // Strict check by boot count wins if both values are known.
        if (nowBootCount != UNKNOWN_BOOT_COUNT && s.pinLockBootCount != UNKNOWN_BOOT_COUNT) {
            return nowBootCount == s.pinLockBootCount
        }
        // The boot moment is derived as wall time minus elapsed time. For example, wall 1_000_000
        // minus elapsed 400_000 gives 600_000, which is compared with the value saved by
        // startLock.
        val nowBootWall = nowWall - nowElapsed
        return abs(nowBootWall - s.pinLockBootWallMs) <= BOOT_WALL_TOLERANCE_MS
    }

    /**
     * This records the elapsed start, the boot count and the boot wall time, which isSameBoot uses
     * later to tell whether the lock is from this boot.
     */
    private fun SecureData.startLock(durationMs: Long, nowWall: Long): SecureData {
        val nowElapsed = bootClock.elapsedRealtimeMs()
        return copy(
            pinLockedUntil = nowWall + durationMs,
            pinLockStartElapsed = nowElapsed,
            pinLockDurationMs = durationMs,
            pinLockBootCount = bootClock.bootCount(),
            pinLockBootWallMs = nowWall - nowElapsed, // fallback when the boot count is unknown
        )
    }

    private fun hasLock(s: SecureData) = s.pinLockDurationMs > 0L || s.pinLockedUntil > 0L

    companion object {
        const val MAX_ATTEMPTS = 5
        const val BASE_LOCK_MS = 30_000L          // 30 s after the 5th failure
        // This equals BASE_LOCK_MS shl MAX_LOCK_SHIFT, which is 1_920_000 ms.
        const val MAX_LOCK_MS = 32 * 60 * 1000L   // cap — 32 min

        /** shl by more than 62 on Long overflows to negative; lock growth capped to exclude this. */
        private const val MAX_LOCK_SHIFT = 6      // up to ~32 min

        // -1 marks a boot count that is unavailable, and it forces the wall-time comparison.
        private const val UNKNOWN_BOOT_COUNT = -1

        /** A gap of up to ~10 minutes between derived boot wall times is considered the same boot. */
        private const val BOOT_WALL_TOLERANCE_MS = 10 * 60 * 1000L
    }
}
