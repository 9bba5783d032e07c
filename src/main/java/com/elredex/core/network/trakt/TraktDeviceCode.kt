package com.elredex.core.network.trakt

/**
 * Result of /oauth/device/code. [toString] leaves out the `deviceCode` credential and the
 * timings; only `userCode` and `verificationUrl` are printed.
 */
data class TraktDeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val expiresInSec: Long,
    val intervalSec: Long,
) { override fun toString(): String = "TraktDeviceCode(userCode=$userCode, verificationUrl=$verificationUrl, ***)" }
