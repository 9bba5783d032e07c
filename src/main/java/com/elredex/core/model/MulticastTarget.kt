/*
 * Holds a parsed multicast address; a colon in the group marks it as IPv6.
 */
package com.elredex.core.model

data class MulticastTarget(
    val scheme: String,
    val group: String,
    val port: Int,
    val source: String?
) {
    val isIpv6: Boolean get() = group.contains(':')

    val isSourceSpecific: Boolean get() = source != null
}
