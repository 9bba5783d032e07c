/*
 * Masks credentials in free text: redact runs four regular expressions in turn, and each replaces
 * only the secret part, so the rest of the URL stays readable.
 */
package com.elredex.core.common.crash

/**
 * Removes credentials from text that is shown or logged: URL user info, Xtream-style path
 * credentials and secret query values. The network layer's UrlRedactor hands on to it.
 */
object SensitiveDataRedactor {

    private const val MASK = "***"

    /**
     * Only the value is masked: "?token=abc&x=1" becomes "?token=***&x=1".
     */
    private val sensitiveQuery = Regex(
        """(?i)([?&](?:username|password|pass|pw|token|access_token|refresh_token|api_key|apikey|x-plex-token|client_secret|code)=)[^&#\s]*"""
    )
    /**
     * Replaces everything between "://" and "@" and keeps the scheme.
     */
    private val userInfo = Regex("""(?i)(\b[a-z][a-z0-9+.-]*://)[^/@\s]+@""")
    // Xtream: /live|movie|series|timeshift/{user}/{pass}/...
    private val xtreamPath = Regex(
        """(?i)(/(?:live|movie|series|timeshift)/)[^/\s]+/[^/\s]+/"""
    )
    // Xtream-Kurzform direkt hinter dem Host: http://host/{user}/{pass}/{id}. Greift nur,
    // wenn auf die beiden Segmente eine abschliessende Segment-ID (reine Ziffern,
    // optionale Dateiendung) folgt.
    private val xtreamShort = Regex(
        """(?i)(\bhttps?://[^/\s?#]+/)[^/\s?#]+/[^/\s?#]+(?=/\d+(?:\.[a-z0-9]+)?(?![\w/.~%-]))"""
    )

    fun redact(text: String?): String {
        // Null and empty both give "", so callers can interpolate the result directly.
        if (text.isNullOrEmpty()) return ""
        return text
            .replace(userInfo) { c -> "${c.groupValues[1]}$MASK@" }
            .replace(xtreamPath) { c -> "${c.groupValues[1]}$MASK/$MASK/" }
            .replace(xtreamShort) { c -> "${c.groupValues[1]}$MASK/$MASK" }
            .replace(sensitiveQuery) { c -> c.groupValues[1] + MASK }
    }
}
