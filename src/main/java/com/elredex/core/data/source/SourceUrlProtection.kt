package com.elredex.core.data.source

import com.elredex.core.data.transfer.SourceTransfer
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import java.net.URI

/**
 * Keeps credential-bearing source URLs out of stored plaintext.
 *
 * The pattern is shared by every source type: obviously sensitive URLs store a
 * deliberately truncated display value and hand the real value back separately.
 * This prevents screens from accidentally showing account path or query
 * information.
 */
object SourceUrlProtection {

    private const val ELLIPSIS = "…"

    /** Query keys whose value is almost certainly a credential. */
    private val SECRET_QUERY_KEYS = setOf(
        "username", "password", "user", "pass", "pwd",
        "token", "key", "api_key", "apikey", "x-plex-token",
        "auth", "secret", "sig", "signature", "access_token", "code",
    )

    /** True when [url] is already the protected display form. */
    fun isDisplayUrl(url: String): Boolean =
        url.endsWith("/$ELLIPSIS") || url.endsWith("?$ELLIPSIS")

    /**
     * Whether [url] should be counted as a secret for [type]. Blank and
     * already-redacted display values are non-secret; an unparsable URL is treated
     * as secret so malformed copies cannot bypass protection.
     */
    fun isSensitive(type: SourceType, url: String?): Boolean {
        // Display forms are skipped first, so protecting an already protected source leaves it
        // unchanged rather than redacting the placeholder again.
        if (url.isNullOrBlank() || isDisplayUrl(url)) return false
        val trimmed = url.trim()
        val lower = trimmed.lowercase()
        // Only http and https URLs are considered. Other schemes and scheme-less values pass
        // through as not sensitive.
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
        // getOrElse returns from isSensitive, so a URL that URI cannot parse counts as secret.
        val uri = runCatching { URI(trimmed) }.getOrElse { return true }
        if (uri.host == null) return true
        if (!uri.rawUserInfo.isNullOrEmpty()) return true
        val qp = uri.rawQuery.orEmpty()
        // Only the key before '=' is compared, case-insensitively. For example, "?Token=abc&x=1"
        // is sensitive.
        if (qp.isNotEmpty() && qp.split('&').any { entry ->
                entry.substringBefore('=').lowercase() in SECRET_QUERY_KEYS
            }
        ) {
            return true
        }
        if (SourceTransfer.isPathSuspicious(trimmed)) return true
        // Stremio addon URLs carry their identifier in the path (/<id>/manifest.json).
        if (type == SourceType.STREMIO) {
            val path = uri.path.orEmpty()
            val segments = path.split('/').filter { it.isNotEmpty() }
            // A Stremio manifest URL carries the addon identifier in its path, so the whole URL is
            // treated as secret.
            if (segments.any { it.equals("manifest.json", ignoreCase = true) }) return true
        }
        return false
    }

    /**
     * Build the safe display form, for example:
     * - `http://host:8080/…`
     * - `http://host:8080/player_api.php?…`
     * The scheme and authority are kept so the user can tell which provider it
     * was. If parsing fails, userinfo and everything after the authority are
     * dropped.
     */
    fun displayUrl(url: String, hidePath: Boolean = false): String {
        val trimmed = url.trim()
        val uri = runCatching { URI(trimmed) }.getOrNull()
        val host = uri?.host
        if (uri != null && host != null) {
            val scheme = uri.scheme
            val rawOrigin = buildString {
                append(scheme).append("://")
                // URI gives an IPv6 literal with its brackets already.
                append(if (host.contains(':') && !host.startsWith('[')) "[$host]" else host)
                // URI reports -1 when no port is given, so the port is appended only when it is
                // explicit.
                if (uri.port >= 0) append(':').append(uri.port)
            }
            val rawPath = uri.path.orEmpty()
            val pathSecret = hidePath || (
                rawPath.isNotEmpty() &&
                    SourceTransfer.isPathSuspicious(rawOrigin + rawPath)
                )
            return if (pathSecret) {
                "$rawOrigin/$ELLIPSIS"
            } else if (!uri.rawQuery.isNullOrEmpty()) {
                "${rawOrigin}${rawPath.trimEnd('/')}?$ELLIPSIS"
            } else {
                "$rawOrigin$rawPath"
            }
        }
        // Fallback: strip userinfo and everything after the authority.
        val schemeEnd = trimmed.indexOf("://")
        // Without a scheme nothing of the input is kept.
        if (schemeEnd < 0) return "https://$ELLIPSIS"
        val afterScheme = trimmed.substring(schemeEnd + 3)
        val authority = afterScheme.substringAfterLast('@')
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
        return "${trimmed.substring(0, schemeEnd + 3)}$authority/$ELLIPSIS"
    }

    /**
     * The display URLs that are safe to persist and the secret URLs to keep
     * elsewhere (null when nothing is sensitive).
     */
    data class Protected(
        val displayUrl: String,
        val displayEpgUrl: String?,
        val secrets: SecretUrls?,
    )

    data class SecretUrls(
        /** Real playlist URL, or null when the stored one is safe. */
        val url: String?,
        /** Real EPG URL, or null when the stored one is safe or absent. */
        val epgUrl: String?,
    )

    /**
     * Replace sensitive URLs with their display form and return the real values.
     * Non-sensitive URLs pass through unchanged.
     */
    fun protect(type: SourceType, url: String, epgUrl: String?): Protected {
        val urlSecret = url.takeIf { isSensitive(type, it) }
        val epgSecret = epgUrl?.takeIf { isSensitive(type, it) }
        return Protected(
            displayUrl = urlSecret?.let { displayUrl(it, hidePath = type == SourceType.STREMIO) } ?: url,
            displayEpgUrl = epgSecret?.let { displayUrl(it, false) } ?: epgUrl,
            secrets = if (urlSecret == null && epgSecret == null) null else SecretUrls(url = urlSecret, epgUrl = epgSecret),
        )
    }

    /** Returns [source] with display URLs in place, paired with the real secret URLs. */
    fun protect(source: SourceConfig): Pair<SourceConfig, SecretUrls?> {
        val p = protect(source.type, source.url, source.epgUrl)
        return source.copy(
            url = p.displayUrl,
            epgUrl = p.displayEpgUrl,
        ) to p.secrets
    }
}
