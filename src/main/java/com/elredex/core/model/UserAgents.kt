package com.elredex.core.model

object UserAgents {
    const val MAX_LENGTH = 300
    const val MAX_ENTRIES = 8

    /**
     * HTTP statuses on which sync retries with the next User-Agent:
     *  - 400: Bad Request
     *  - 401: Unauthorized
     *  - 403: Forbidden
     *  - 406: Not Acceptable
     *  - 451: Unavailable For Legal Reasons
     */
    val SYNC_RETRY_CODES = setOf(
        400,
        401,
        403,
        406,
        451,
    )

    /**
     * Statuses on which the *player* retries with the next User-Agent. Kept
     * narrower than [SYNC_RETRY_CODES].
     */
    val PLAYBACK_RETRY_CODES = setOf(
        401,
        403,
    )

    /**
     * Strips control characters (CR/LF and other ISO control codes) and
     * surrounding whitespace, then truncates to [MAX_LENGTH] characters.
     * Returns null when nothing is left.
     *
     * Removing control characters keeps an embedded "\r\n" from ending up
     * in an HTTP header value.
     */
    fun sanitize(value: String): String? =
        value
            .filterNot { it.isISOControl() }
            .trim()
            .take(MAX_LENGTH)
            .trim()
            .takeIf { it.isNotEmpty() }

    /**
     * Splitting on both '\n' and '\r' leaves empty pieces for CRLF input, and sanitize drops them.
     * distinct runs before take, so duplicates don't use up the MAX_ENTRIES slots. Example:
     * "a\r\nb\r\na" gives ["a", "b"].
     */
    fun parse(raw: String?): List<String> {
        if (raw.isNullOrBlank()) {
            return emptyList()
        }
        return raw
            .split('\n', '\r')
            .mapNotNull { sanitize(it) }
            .distinct()
            .take(MAX_ENTRIES)
    }

    /**
     * Returns null rather than an empty string when no entry survives. Sanitized entries hold no
     * line breaks, so parse reads the result back as the same list.
     */
    fun format(list: List<String>): String? =
        list
            .mapNotNull { sanitize(it) }
            .distinct()
            .take(MAX_ENTRIES)
            .joinToString("\n")
            .ifEmpty { null }

    fun first(raw: String?): String? = parse(raw).firstOrNull()

    /**
     * The User-Agents to actually send: a source's own [sourceRaw] list when it has
     * entries, otherwise the [defaults].
     */
    fun effective(
        sourceRaw: String?,
        defaults: List<String>,
    ): List<String> {
        val own = parse(sourceRaw)
        // Defaults also go through parse, so they get the same sanitizing, dedupe and cap.
        return if (own.isEmpty()) parse(defaults.joinToString("\n")) else own
    }

    /** Short label: the head entry (preset name if recognised) plus a +N for the rest. */
    fun summary(
        list: List<String>,
        fallbackLabel: String,
    ): String {
        if (list.isEmpty()) return fallbackLabel
        // Unrecognised strings are cut to 24 characters. For example, VLC's string plus one more
        // entry gives "VLC +1".
        val head = UserAgentPresets.byUserAgent(list.first())?.label ?: list.first().take(24)
        return if (list.size > 1) "$head +${list.size - 1}" else head
    }
}
