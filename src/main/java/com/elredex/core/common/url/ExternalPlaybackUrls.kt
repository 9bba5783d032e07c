package com.elredex.core.common.url

/**
 * Külső lejátszónak átadott URL-ek ellenőrzése: indítható-e, és hordoz-e
 * hitelesítő adatot.
 */
object ExternalPlaybackUrls {

    /** A külső lejátszónak átadható sémák. */
    val ALLOWED_SCHEMES: Set<String> = setOf(
        "http", "https", "rtsp", "rtmp", "udp", "rtp", "file",
    )

    private val CREDENTIAL_PARAMS: Set<String> = setOf(
        "username", "user", "password", "pass", "pwd", "token", "key",
        "api_key", "apikey", "access_token", "x-plex-token", "auth", "secret",
    )

    private val SCHEME_REGEX = Regex("""^([A-Za-z][A-Za-z0-9+.-]*):""")
    private val XTREAM_PATH = Regex(
        """/(live|movie|series|timeshift)/[^/?#]+/[^/?#]+/[^/?#]+""",
        RegexOption.IGNORE_CASE,
    )

    /** Az URL sémája kisbetűsen, vagy null, ha nincs. */
    fun scheme(url: String): String? =
        SCHEME_REGEX.find(url)?.groupValues?.get(1)?.lowercase()

    /**
     * Indítható, ha nem üres, nem "-"-tel kezdődik (ne legyen parancssori
     * kapcsolóként értelmezhető), nincs benne szóköz vagy vezérlőkarakter,
     * és a sémája engedélyezett.
     */
    fun isLaunchable(url: String): Boolean {
        if (url.isEmpty() || url.startsWith("-")) return false
        if (url.any { it.isWhitespace() || Character.isISOControl(it) }) return false
        return scheme(url) in ALLOWED_SCHEMES
    }

    /**
     * Igaz, ha az URL hitelesítő adatot tartalmaz: userinfo az authority-ben,
     * hitelesítő jellegű query-paraméter, vagy Xtream-szerű
     * /típus/felhasználó/jelszó/... útvonal.
     */
    fun containsCredentials(url: String): Boolean {
        // Without "://", as in "file:/x", the userinfo check is skipped.
        val afterScheme = url.substringAfter("://", "")
        if (afterScheme.isNotEmpty()) {
            // The authority ends at the first '/', '?' or '#', so an '@' later in the path or
            // query does not count as userinfo.
            val authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
            if (authority.contains('@')) return true
        }

        val withoutFragment = url.substringBefore('#')
        val query = if (withoutFragment.contains('?')) withoutFragment.substringAfter('?') else ""
        if (query.isNotEmpty()) {
            val params = query.split('&')
            // Only parameter names are compared, case-insensitively and whole, so "mytoken=1" does
            // not match.
            if (params.any { CREDENTIAL_PARAMS.contains(it.substringBefore('=').lowercase()) }) return true
        }
        // Needs three segments after the type, e.g. "/live/u/p/1.ts". The scheme and host are
        // searched too.
        return XTREAM_PATH.containsMatchIn(withoutFragment.substringBefore('?'))
    }
}
