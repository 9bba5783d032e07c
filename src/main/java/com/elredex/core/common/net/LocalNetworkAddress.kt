package com.elredex.core.common.net

/**
 * Macht aus einer URL den Host und prüft ob er ins lokale Netz zeigt
 * (RFC1918/ULA/link-local/mDNS).
 */
object LocalNetworkAddress {
    private val IPV4 =
        Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

    // Labels die nur im lokalen Netz aufgelöst werden.
    private val LOCAL_SUFFIXES = listOf(".local", ".lan", ".home.arpa")

    fun isLocal(host: String): Boolean {
        var h = host.trim().lowercase()
        // Bracketed IPv6 literal (from a URL): unwrap before IPv4 regex.
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length - 1)
        // Zone identifier like fe80::1%wlan0 kills the IPv6 parse, strip it; trailing dot is the same FQDN.
        h = h.substringBefore('%').trimEnd('.')
        // Loopback names are not counted as local network; empty input is not a host.
        if (h.isEmpty() || h == "localhost") return false

        if (':' in h) return isLocalIpv6(h)

        IPV4.matchEntire(h)?.let { m ->
            val o = m.groupValues.drop(1).map { it.toInt() }
            if (o.any { it > 255 }) return false // octet out of range, not a valid address
            return isLocalIpv4(o[0], o[1])
        }

        // The bare "home.arpa" zone also matches, not just its subdomains.
        if (h == "home.arpa" || LOCAL_SUFFIXES.any { h.endsWith(it) }) return true

        // no dot means it is an unqualified local name
        return '.' !in h
    }

    fun isLocalUrl(url: String): Boolean = hostOf(url)?.let { isLocal(it) } == true

    fun hostOf(url: String): String? {
        var rest = url.trim()
        // "//host/path" with no scheme is accepted too.
        rest = if ("://" in rest) rest.substringAfter("://") else rest.removePrefix("//")
        rest = rest.substringBefore('/').substringBefore('?').substringBefore('#')
            .substringAfterLast('@') // drop userinfo, which may itself contain a '@'
        if (rest.isEmpty()) return null
        // Brackets keep IPv6 colons from being taken for a port, so "[fe80::1]:80" gives
        // "fe80::1".
        val host = if (rest.startsWith("[")) rest.substringBefore(']').removePrefix("[") else rest.substringBefore(':')
        return host.takeIf { it.isNotEmpty() }
    }

    /**
     * Only the first two octets matter: 10/8, 172.16/12, 192.168/16, 169.254/16 and multicast.
     */
    private fun isLocalIpv4(a: Int, b: Int): Boolean =
        a == 10 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) ||
            (a == 169 && b == 254) ||
            a in 224..239 // multicast

    private fun isLocalIpv6(h: String): Boolean {
        // IPv4-mapped
        if (h.startsWith("::ffff:") && h.substringAfterLast(':').contains('.')) {
            return isLocal(h.substringAfterLast(':'))
        }
        // First hextet identifies the scope: fc00::/7 (ULA), fe80::/10 (link-local) or ff00::/8 (multicast) -> local; else treat as public.
        val first = h.substringBefore(':')
        // A leading "::", as in "::1", yields an empty first hextet and counts as public.
        if (first.isEmpty()) return false
        val v = first.toIntOrNull(16) ?: return false
        // For example, fd12 and 0xfe00 gives 0xfc00, and febf and 0xffc0 gives 0xfe80.
        return v and 0xfe00 == 0xfc00 || v and 0xffc0 == 0xfe80 || v and 0xff00 == 0xff00
    }
}
