package com.elredex.core.common.url

/**
 * Source-relative stream URLs: placeholders that reference a source by id instead of baking a
 * host and credentials into the stored URL.
 *
 * Placeholder forms:
 *  - `c0re://source/{id}/{kind}/{remoteId}`: Xtream streams (`kind=live|movie|series`), with
 *    the container extension kept when present.
 *  - `c0re://source/{id}/path/{pathAndQuery}`: Jellyfin/Emby/Plex, the rest after the base URL
 *    (`{pathAndQuery}` keeps its query string).
 *  - `c0re://source/{id}/m3u/{scheme}/{rest}`: M3U-manual URLs whose embedded credentials
 *    (userinfo, Xtream-style path or `username`/`password` query params) were replaced by the
 *    `__c0user__`/`__c0pass__` tokens.
 */
object SourceUrls {
    const val SCHEME = "c0re"

    const val KIND_LIVE = "live"
    const val KIND_MOVIE = "movie"
    const val KIND_SERIES = "series"

    /** Origin-relative path segment: Jellyfin/Emby/Plex. */
    const val KIND_PATH = "path"

    /** M3U-manual URL with embedded credentials (userinfo, Xtream-style path or query params). */
    const val KIND_M3U = "m3u"

    /** Credential tokens baked into a sanitized M3U-manual template. */
    const val USER_TOKEN = "__c0user__"
    const val PASS_TOKEN = "__c0pass__"

    private const val PREFIX = "$SCHEME://source/"

    /**
     * A parsed placeholder reference.
     *
     * @param rest the remote id, or `"{id}.{ext}"` when the URL carried a container extension.
     */
    data class Ref(val sourceId: Long, val kind: String, val rest: String) {
        /**
         * Any dot in rest splits it, so "123.mkv" gives remoteId "123" and extension "mkv", and
         * "123." gives remoteId "123" with no extension. A `path` or `m3u` rest containing a dot
         * is split the same way.
         */
        val remoteId: String get() = if ('.' in rest) rest.substringBeforeLast('.') else rest
        val extension: String? get() = if ('.' in rest) rest.substringAfterLast('.').ifEmpty { null } else null
    }

    fun isPlaceholder(url: String?): Boolean = url != null && url.startsWith(PREFIX)

    /** `c0re://source/{id}/{kind}/{remoteId[.ext]}` — the container extension is kept when present. */
    fun xtream(sourceId: Long, kind: String, remoteId: Any, ext: String?): String {
        // Blank or dot-only values add no suffix. For example, " .mkv " becomes ".mkv".
        val e = ext?.trim()?.trimStart('.').orEmpty()
        return "$PREFIX$sourceId/$kind/$remoteId${if (e.isEmpty()) "" else ".$e"}"
    }

    /** `c0re://source/{id}/path/{pathAndQuery}` — a leading `/` of [pathAndQuery] is dropped. */
    fun path(sourceId: Long, pathAndQuery: String): String =
        "$PREFIX$sourceId/$KIND_PATH/${pathAndQuery.trimStart('/')}"

    /** Parse a placeholder; null for real URLs or malformed placeholders. */
    fun parse(url: String?): Ref? {
        if (!isPlaceholder(url)) return null
        // isPlaceholder returned true, so url is non-null here.
        val rest = url!!.substring(PREFIX.length)
        val id = rest.substringBefore('/').toLongOrNull() ?: return null
        // With no slash after the id, afterId is empty, so kind is empty and parsing returns null.
        val afterId = rest.substringAfter('/', "")
        val kind = afterId.substringBefore('/')
        val remoteId = afterId.substringAfter('/', "")
        if (kind.isEmpty() || remoteId.isEmpty()) return null
        return Ref(id, kind, remoteId)
    }

    // ── M3U-manual credential templates ──────────────────────────────────

    /** The credentials lifted out of an M3U-manual URL. */
    data class EmbeddedCredentials(val username: String, val password: String)

    /**
     * A stored M3U-manual template: the URL with [EmbeddedCredentials] replaced by
     * `__c0user__`/`__c0pass__` tokens ([template]), plus the lifted [credentials].
     */
    data class M3uTemplate(val template: String, val credentials: EmbeddedCredentials)

    /** Xtream-shaped `.../live|movie|series/{user}/{pass}/{id}` detector requiring numeric ids. */
    private val M3U_XTREAM_PATH = Regex(
        """^(https?://[^/?#]+(?:/[^?#]*?)?/(?:live|movie|series)/)([^/?#]+)/([^/?#]+)/(\d+(?:\.[A-Za-z0-9]+)?)((?:[?#].*)?)$"""
    )

    /**
     * Templatize an M3U-manual URL for storage: lift embedded credentials (userinfo,
     * Xtream-style path, or `username`/`password` query params) into [M3uTemplate.credentials]
     * and replace them with the tokens. Null for non-http(s) URLs or when the URL carries no
     * recognizable credentials.
     */
    fun sanitizeM3uUrl(url: String): M3uTemplate? {
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return null
        val schemeEnd = url.indexOf("://") + 3
        val authEnd = (schemeEnd until url.length)
            .firstOrNull { url[it] == '/' || url[it] == '?' || url[it] == '#' } ?: url.length
        val authority = url.substring(schemeEnd, authEnd)
        /**
         * The last '@' ends the userinfo, so an '@' inside the password stays in info. An empty
         * userinfo (at == 0) falls through to the path and query checks.
         */
        val at = authority.lastIndexOf('@')
        if (at > 0) {
            val info = authority.substring(0, at)
            val user = info.substringBefore(':')
            val pass = info.substringAfter(':', "")
            if (user.isEmpty()) return null
            // Without a colon, only the user token is written and the password is lifted as "".
            val newInfo = if (':' in info) "$USER_TOKEN:$PASS_TOKEN" else USER_TOKEN
            return M3uTemplate(
                template = url.substring(0, schemeEnd) + newInfo + url.substring(schemeEnd + at),
                credentials = EmbeddedCredentials(user, pass),
            )
        }
        M3U_XTREAM_PATH.matchEntire(url)?.let { m ->
            return M3uTemplate(
                template = m.groupValues[1] + USER_TOKEN + "/" + PASS_TOKEN + "/" +
                    m.groupValues[4] + m.groupValues[5],
                credentials = EmbeddedCredentials(m.groupValues[2], m.groupValues[3]),
            )
        }
        // Query-param credentials: lift the `username`/`password` values and replace them
        // with the tokens.
        val qStart = url.indexOf('?')
        if (qStart >= 0) {
            val qEnd = url.indexOf('#', qStart).let { if (it < 0) url.length else it }
            var user: String? = null
            var pass: String? = null
            // Names match case-insensitively but are rewritten lowercase. If a name repeats, every
            // occurrence becomes a token and the last value is kept.
            val rebuilt = url.substring(qStart + 1, qEnd).split('&').map { param ->
                when (param.substringBefore('=').lowercase()) {
                    "username" -> { user = param.substringAfter('=', ""); "username=$USER_TOKEN" }
                    "password" -> { pass = param.substringAfter('=', ""); "password=$PASS_TOKEN" }
                    else -> param
                }
            }
            val u = user
            val p = pass
            // The username must be non-empty; the password may be empty but must be present.
            // Otherwise the URL is treated as credential-free.
            if (!u.isNullOrEmpty() && p != null) {
                return M3uTemplate(
                    template = url.substring(0, qStart + 1) + rebuilt.joinToString("&") + url.substring(qEnd),
                    credentials = EmbeddedCredentials(u, p),
                )
            }
        }
        return null
    }

    /** `c0re://source/{id}/m3u/{scheme}/{rest}` built from an M3U-manual [template]. */
    fun m3u(sourceId: Long, template: String): String {
        val scheme = template.substringBefore("://")
        val rest = template.substringAfter("://")
        return "$PREFIX$sourceId/$KIND_M3U/$scheme/$rest"
    }

    /** Rebuild a playable URL from an `m3u` ref with [username]/[password] spliced in. */
    fun resolveM3u(rest: String, username: String, password: String): String {
        val scheme = rest.substringBefore('/')
        val body = rest.substringAfter('/', "")
        return "$scheme://${
            body.replace(USER_TOKEN, username).replace(PASS_TOKEN, password)
        }"
    }

    // ── shared URL surgery (strip / detect credential parameters) ────────

    private val CREDENTIAL_PARAMS = setOf("x-plex-token", "api_key", "apikey")

    /** True when [url]'s query string carries a known credential parameter. */
    fun hasCredentialParams(url: String): Boolean {
        val query = url.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return false
        return query.split('&').any { it.substringBefore('=').lowercase() in CREDENTIAL_PARAMS }
    }

    /** [url] with known credential parameters and empty parameters removed (fragment untouched). */
    fun stripCredentialParams(url: String): String {
        // URLs without credential params are returned untouched, including any empty params they
        // carry.
        if (!hasCredentialParams(url)) return url
        val fragment = url.indexOf('#').let { if (it >= 0) url.substring(it) else "" }
        val body = url.substringBefore('#')
        val base = body.substringBefore('?')
        val query = body.substringAfter('?')
        val kept = query.split('&').filter {
            it.isNotEmpty() && it.substringBefore('=').lowercase() !in CREDENTIAL_PARAMS
        }
        return base + (if (kept.isEmpty()) "" else "?" + kept.joinToString("&")) + fragment
    }

    // ── persistence-boundary scrub ───────────────────────────────────────

    /** Xtream timeshift URLs; stored as an empty string. */
    private val XTREAM_TIMESHIFT = Regex("""^https?://[^/]+(?:/.*?)?/timeshift/[^/]+/[^/]+/.+$""")

    private val XTREAM_STREAM =
        Regex("""^https?://[^/]+(?:/.*?)?/(live|movie|series)/([^/]+)/([^/]+)/([^/?#]+)$""")

    /**
     * Rewrite a stored source URL to the source-relative form before it is written to the DB.
     *
     * Returns a placeholder (`c0re://...`), a credential-stripped origin-relative `path`
     * reference, the credential-stripped URL itself, an empty string for Xtream timeshift URLs,
     * or null when nothing is to be rewritten. Xtream URLs are only rewritten when [isStream].
     */
    fun sanitizeStored(
        url: String?,
        sourceId: Long,
        sourceType: String,
        sourceBase: String,
        isStream: Boolean,
    ): String? {
        // Existing placeholders return null, so re-running the scrub on stored values changes
        // nothing.
        if (url.isNullOrBlank() || isPlaceholder(url)) return null
        return when (sourceType) {
            "XTREAM" -> {
                if (!isStream) return null
                // The empty string, unlike null, tells the caller to store a blank value.
                if (XTREAM_TIMESHIFT.matches(url)) return ""
                // The anchored id group excludes '?' and '#', so stream URLs with a query are left
                // unrewritten.
                val match = XTREAM_STREAM.matchEntire(url) ?: return null
                val kind = match.groupValues[1]
                val id = match.groupValues[4] // includes a ".mkv" extension when present
                // The extension is already part of id, so none is passed separately.
                xtream(sourceId, kind, id, null)
            }
            "JELLYFIN", "EMBY", "PLEX" -> {
                // Only strip the api_key/X-Plex-Token query parameter; URLs under the source's
                // base URL become origin-relative `path` references.
                if (!hasCredentialParams(url)) return null
                val stripped = stripCredentialParams(url)
                val base = sourceBase.trim().trimEnd('/')
                if (base.isNotEmpty() && stripped.startsWith("$base/", ignoreCase = true)) {
                    path(sourceId, stripped.substring(base.length + 1))
                } else {
                    stripped // URL on a different origin — keep as-is
                }
            }
            else -> null
        }
    }
}
