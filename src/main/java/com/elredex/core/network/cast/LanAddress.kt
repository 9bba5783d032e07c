/*
 * Finds a LAN IPv4 address: addresses from interfaces that are up and not loopback, point-to-point
 * or virtual are gathered, then pick returns the first site-local IPv4 one, or null.
 */
package com.elredex.core.network.cast

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

/**
 * 查找本机的一个局域网 IPv4 地址。
 */
object LanAddress {

    fun find(): InetAddress? {
        val candidates = try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { iface ->
                    runCatching {
                        // If reading a flag throws, that interface is dropped instead of aborting
                        // the scan.
                        iface.isUp && !iface.isLoopback && !iface.isPointToPoint && !iface.isVirtual
                    }.getOrDefault(false)
                }
                .flatMap { Collections.list(it.inetAddresses) }
        } catch (t: Throwable) {
            // Any enumeration failure gives no candidates, so find returns null.
            emptyList()
        }
        return pick(candidates)
    }

    /** 选第一个非回环的 IPv4 site-local（RFC1918）地址。 */
    fun pick(candidates: List<InetAddress>): InetAddress? =
        candidates.firstOrNull { it is Inet4Address && !it.isLoopbackAddress && it.isSiteLocalAddress }
}
