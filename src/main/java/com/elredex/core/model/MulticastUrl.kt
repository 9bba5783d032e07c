/*
 * Parses udp and rtp URLs into a MulticastTarget and rewrites source-specific ones into a form
 * FFmpeg accepts. parse drops the fragment, query and path, then takes an optional source before
 * the last '@' and splits the rest into host and port. When no '@' source is given, the first
 * nonblank value of a sources= query entry can supply one. toFfmpegUrl and isSourceSpecific both
 * rely on parse.
 */
package com.elredex.core.model

object MulticastUrl {
    private val schemes = setOf("udp", "rtp")
    private val ipv4 = Regex(
        "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$"
    )
    private val ipv6 = Regex("^[0-9A-Fa-f:.]+$")

    fun parse(url: String): MulticastTarget? {
        val candidate = url.trim()
        val scheme = candidate.substringBefore("://", "").lowercase()
        if (scheme !in schemes) return null
        // The fragment is removed before the query is read, so a '#' inside the query ends it.
        var remainder = candidate.substringAfter("://").substringBefore('#')
        val query = remainder.substringAfter('?', "")
        remainder = remainder.substringBefore('?').substringBefore('/')

        var sourceValue: String? = null
        val separator = remainder.lastIndexOf('@')
        if (separator >= 0) {
            val sourceSection = remainder.substring(0, separator)
            remainder = remainder.substring(separator + 1)
            if (sourceSection.isNotEmpty()) {
                sourceValue = parseHost(sourceSection) ?: return null
            }
        }

        val (groupValue, port) = splitHostPort(remainder) ?: return null
        // An '@' source takes priority, so sources= is read only when none was given there.
        if (sourceValue == null) {
            val sources = query
                .split('&')
                .firstOrNull { it.startsWith("sources=") }
                ?.substringAfter('=')
                ?.split(',')
                ?.firstOrNull { it.isNotBlank() }
            if (sources != null) {
                sourceValue = parseHost(sources.trim()) ?: return null
            }
        }
        val source = sourceValue
        if (source != null) {
            // When a source is set, the group must be a literal in the same family as the source
            // and a multicast address: ff-prefixed for IPv6, first octet 224..239 for IPv4.
            if (!isLiteral(groupValue) || groupValue.contains(':') != source.contains(':')) {
                return null
            }
            if (!isMulticastLiteral(groupValue)) return null
        }

        return MulticastTarget(scheme, groupValue, port, source)
    }

    fun toFfmpegUrl(url: String): String {
        val target = parse(url) ?: return url
        val source = target.source ?: return url
        val host = if (target.isIpv6) "[${target.group}]" else target.group
        val options = url.trim()
            .substringBefore('#')
            .substringAfter('?', "")
            .split('&')
            .filter { it.isNotBlank() && !it.startsWith("sources=") }
            .plus("sources=$source")
            .joinToString("&")
        return "${target.scheme}://$host:${target.port}?$options"
    }

    fun isSourceSpecific(url: String?): Boolean = url?.let(::parse)?.isSourceSpecific == true

    private fun splitHostPort(value: String): Pair<String, Int>? {
        val host: String
        val portText: String
        if (value.startsWith("[")) {
            val end = value.indexOf(']')
            // A bracketed host must be followed directly by ':' and then the port.
            if (end < 0 || value.getOrNull(end + 1) != ':') return null
            host = value.substring(1, end)
            portText = value.substring(end + 2)
            if (!isIpv6(host)) return null
        } else {
            val separator = value.lastIndexOf(':')
            // A separator at index 0 or below rejects both a missing ':' and an empty host. Any
            // ':' left in the host means unbracketed IPv6, which is refused.
            if (separator <= 0) return null
            host = value.substring(0, separator)
            portText = value.substring(separator + 1)
            if (host.isBlank() || host.contains(':')) return null
        }
        val port = portText.toIntOrNull() ?: return null
        // Port 0 and ports above 65535 are rejected.
        return if (port in 1..65_535) host to port else null
    }

    private fun parseHost(value: String): String? {
        val host = if (value.startsWith("[") && value.endsWith("]")) {
            value.substring(1, value.length - 1)
        } else {
            value
        }
        return host.takeIf { isLiteral(it) }
    }

    private fun isLiteral(value: String): Boolean = isIpv4(value) || isIpv6(value)

    private fun isIpv4(value: String): Boolean {
        val match = ipv4.matchEntire(value) ?: return false
        return match.groupValues.drop(1).all { it.toInt() in 0..255 }
    }

    private fun isIpv6(value: String): Boolean {
        if (!value.contains(':') || !ipv6.matches(value)) return false
        val colons = value.count { it == ':' }
        // Checks shape only: 2 to 7 colons, no ':::', and at most one '::'. The lengths of the
        // groups are not checked.
        return colons in 2..7 && !value.contains(":::") && value.split("::").size <= 2
    }

    private fun isMulticastLiteral(value: String): Boolean {
        if (value.contains(':')) return value.startsWith("ff", ignoreCase = true)
        return value.substringBefore('.').toIntOrNull() in 224..239
    }
}
