package com.elredex.core.common.crash

/** Removes credentials from text that is shown or logged: URL user info, Xtream path credentials and secret query values. */
object SensitiveDataRedactor {

    private const val MASK = "***"
    private val userInfo = Regex("""(?i)(\b[a-z][a-z0-9+.-]*://)[^/@\s]+@""")
    private val xtreamPath = Regex("""(?i)(/(?:live|movie|series|timeshift)/)[^/\s]+/[^/\s]+/""")
    private val secretQuery = Regex(
        """(?i)([?&](?:username|password|pass|token|access_token|refresh_token|api_key|apikey|x-plex-token)=)[^&#\s]*"""
    )

    fun redact(text: String?): String {
        if (text.isNullOrEmpty()) return ""
        return text
            .replace(userInfo) { "${it.groupValues[1]}$MASK@" }
            .replace(xtreamPath) { "${it.groupValues[1]}$MASK/$MASK/" }
            .replace(secretQuery) { it.groupValues[1] + MASK }
    }
}
