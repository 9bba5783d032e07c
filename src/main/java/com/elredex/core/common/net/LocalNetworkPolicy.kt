/*
 * Decides from the SDK level and the permission flag whether a URL's local-network access is
 * blocked, and maps failures of such calls to a denied-access error. mapError returns null unless
 * needsPermission holds and some cause looks like a refused, timed-out or not-permitted
 * connection.
 */
package com.elredex.core.common.net

import com.elredex.core.common.AppError

import java.net.ConnectException
import java.net.SocketTimeoutException

object LocalNetworkPolicy {
    const val PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"

    /** First API level that enforces ACCESS_LOCAL_NETWORK. */
    const val ENFORCED_FROM_SDK = 37

    const val DENIED_MESSAGE = "Zugriff auf lokales Netzwerk nicht erlaubt"

    fun isEnforced(sdkInt: Int): Boolean = sdkInt >= ENFORCED_FROM_SDK

    fun isGranted(sdkInt: Int, permissionGranted: Boolean): Boolean =
        !isDenied(sdkInt, permissionGranted)

    /**
     * Denied only when enforced and not granted: SDK 36 is never denied, while SDK 37 depends on
     * the flag.
     */
    private fun isDenied(sdkInt: Int, permissionGranted: Boolean): Boolean =
        !(!isEnforced(sdkInt) || permissionGranted)

    fun needsPermission(sdkInt: Int, url: String, permissionGranted: Boolean): Boolean =
        !isGranted(sdkInt, permissionGranted) && LocalNetworkAddress.isLocalUrl(url)

    /**
     * Maps failures that look like a denied local-network access (timeout, refused connection, EPERM)
     * anywhere in the cause chain to an [AppError.Network]; null otherwise.
     */
    fun mapError(sdkInt: Int, url: String, permissionGranted: Boolean, t: Throwable): AppError? {
        if (!needsPermission(sdkInt, url, permissionGranted)) return null
        // Walks at most eight links of the cause chain, so even a cyclic chain ends.
        val chain = generateSequence(t) { it.cause }.take(8)
        val looksLikeDenied = chain.any { cause ->
            cause is SocketTimeoutException ||
                cause is ConnectException ||
                cause.message?.let { "EPERM" in it || it.contains("Operation not permitted", ignoreCase = true) } == true
        }
        return if (looksLikeDenied) AppError.Network(DENIED_MESSAGE, t) else null
    }
}
