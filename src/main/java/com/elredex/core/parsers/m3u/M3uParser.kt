/*
 * Streams an M3U playlist into entries without holding the whole file in memory. parse wraps the
 * input with StreamSupport.maybeGunzip and CharsetDetector, then hands its lines to parseLines.
 * parseLines reads the first non-blank line as the header if it starts with #EXTM3U, and passes
 * every other line to the lazy entries sequence. entries keeps one PendingEntry per #EXTINF, adds
 * data from #EXTGRP, #EXTVLCOPT and #KODIPROP lines, and turns it into an M3uEntry when a URL line
 * arrives, taking catchup and user-agent defaults from the header. The optional stats counters
 * only change while the entries are being iterated.
 */
package com.elredex.core.parsers.m3u

import com.elredex.core.model.ContentKind
import com.elredex.core.parsers.io.CharsetDetector
import com.elredex.core.parsers.io.StreamSupport
import java.io.InputStream
import javax.inject.Inject

class M3uParser @Inject constructor() {

    /**
     * Parses an M3U/M3U+ stream line-by-line. The [block] receives the header and a lazy
     * [Sequence] of entries; consume entries inside the block (or buffer in batches) so the
     * whole file never gets materialized in memory.
     */
    inline fun <R> parse(input: InputStream, stats: M3uParseStats? = null, block: (M3uHeader, Sequence<M3uEntry>) -> R): R {
        val reader = CharsetDetector.openReader(StreamSupport.maybeGunzip(input))
        // useLines closes the reader once block returns, so block must finish consuming the entry
        // sequence inside itself; a sequence kept and iterated later would read from an already
        // closed reader.
        return reader.useLines { lines -> parseLines(lines, stats, block) }
    }

    /** Parses a sequence of playlist lines. */
    inline fun <R> parseLines(lines: Sequence<String>, stats: M3uParseStats? = null, block: (M3uHeader, Sequence<M3uEntry>) -> R): R {
        // A single iterator is shared by the header scan and the remaining sequence because the
        // sequence from useLines can be iterated only once.
        val iterator = lines.iterator()
        var header = M3uHeader()
        var firstLine: String? = null
        while (iterator.hasNext()) {
            val line = iterator.next().removePrefix(BOM).trim()
            if (line.isEmpty()) continue
            // first non-blank line may be #EXTM3U; if it is not, it is content and handed back to the entries loop
            if (line.startsWith("#EXTM3U", ignoreCase = true)) header = parseHeader(line) else firstLine = line
            // Only one non-blank line is examined here; for a file starting "#EXTINF:-1,News" the
            // header stays default and that line is replayed as firstLine.
            break
        }
        val remaining = sequence {
            firstLine?.let { yield(it) }
            while (iterator.hasNext()) yield(iterator.next())
        }
        return block(header, entries(remaining, header, stats))
    }

    /** Lazily turns the playlist lines following the header into entries. */
    fun entries(
        lines: Sequence<String>,
        header: M3uHeader,
        stats: M3uParseStats? = null,
    ): Sequence<M3uEntry> = sequence {
        // At most one EXTINF waits at a time; each later line either enriches it, replaces it, or
        // completes it with a URL.
        var pending: PendingEntry? = null
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) continue

            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // a new EXTINF before the previous one got a URL means the previous item was broken
                    if (pending != null) stats?.run { skipped++ }
                    pending = parseExtInf(line)
                }
                line.startsWith("#EXTGRP:", ignoreCase = true) ->
                    pending?.let { p -> if (p.group == null) p.group = line.substringAfter(':').trim().ifEmpty { null } }
                line.startsWith("#EXTVLCOPT:", ignoreCase = true) ->
                    pending?.applyOption(line.substringAfter(':'))
                line.startsWith("#KODIPROP:", ignoreCase = true) ->
                    pending?.applyOption(line.substringAfter(':'))
                // Matched directives are tested case-insensitively above, so any other '#' line
                // lands here, including plain comments.
                line.startsWith("#") -> {
                    // unknown directive — ignore
                }
                else -> {
                    val p = pending
                    // pending is cleared before the URL check, so a rejected URL also discards its
                    // EXTINF rather than letting it wait for another URL.
                    pending = null
                    if (p != null) {
                        if (isPlayableUrl(line)) yield(p.toEntry(line, header)) else stats?.run { failed++ }
                    } else if (looksLikeUrl(line)) {
                        // bare URL without EXTINF -> entry named from the file name
                        if (isPlayableUrl(line)) yield(PendingEntry(title = line.substringAfterLast('/')).toEntry(line, header)) else stats?.run { failed++ }
                    } else {
                        // Text without "://" and with no pending EXTINF is counted as skipped.
                        stats?.run { skipped++ }
                    }
                }
            }
        }
        // trailing EXTINF without URL at EOF -> dropped (malformed tail), counted like one mid-file
        if (pending != null) stats?.run { skipped++ }
    }

    /**
     * Attributes are scanned from index 0; the "#EXTM3U" token has no '=' and is passed over. EPG
     * URLs come from the first present key among url-tvg, x-tvg-url and tvg-url, so
     * url-tvg="a.xml, b.xml" gives [a.xml, b.xml].
     */
    fun parseHeader(line: String): M3uHeader {
        val attrs = parseAttributes(line, 0, line.length)
        val epgUrls = (attrs["url-tvg"] ?: attrs["x-tvg-url"] ?: attrs["tvg-url"])
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            .orEmpty()
        return M3uHeader(
            epgUrls = epgUrls,
            catchup = attrs["catchup"],
            catchupDays = attrs["catchup-days"]?.toIntOrNull(),
            catchupSource = attrs["catchup-source"]?.takeIf { it.isNotBlank() },
            userAgent = attrs["user-agent"] ?: attrs["http-user-agent"],
            declared = true,
        )
    }

    internal fun parseExtInf(line: String): PendingEntry {
        // #EXTINF:<dur> <attrs> ,<title>  — duration ends at first space/tab; title lives AFTER the
        // first unquoted comma, but commas inside quoted attribute values must not split the title.
        val colon = line.indexOf(':')
        // Trace: in `#EXTINF:-1 group-title="A,B",News` the comma inside the quotes is skipped,
        // the title is "News", the duration is -1, and group-title is "A,B".
        val titleComma = findTitleComma(line, if (colon < 0) 0 else colon + 1)
        val metaEnd = if (titleComma < 0) line.length else titleComma
        val title = if (titleComma < 0) "" else line.substring(titleComma + 1).trim()

        // With no colon, metaStart is the line length, so the duration text is empty and
        // parseAttributes gets start > end and returns an empty map.
        val metaStart = if (colon < 0) line.length else colon + 1
        var cursor = metaStart
        // The duration is the text up to the first space or tab; "12.5" becomes 12 because toLong
        // truncates, and text that is not a number becomes -1.
        while (cursor < metaEnd && line[cursor] != ' ' && line[cursor] != '\t') cursor++
        val duration = line.substring(metaStart.coerceAtMost(cursor), cursor).trim()
            .toDoubleOrNull()?.toLong() ?: -1L

        val attrs = parseAttributes(line, cursor, metaEnd)
        return PendingEntry(
            title = title.ifEmpty { attrs["tvg-name"].orEmpty() },
            duration = duration,
            tvgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
            tvgName = attrs["tvg-name"]?.takeIf { it.isNotBlank() },
            tvgLogo = (attrs["tvg-logo"] ?: attrs["logo"])?.takeIf { it.isNotBlank() },
            group = attrs["group-title"]?.takeIf { it.isNotBlank() },
            channelNumber = (attrs["tvg-chno"] ?: attrs["channel-number"])?.toIntOrNull(),
            catchup = attrs["catchup"] ?: attrs["catchup-type"],
            catchupDays = attrs["catchup-days"]?.toIntOrNull(),
            catchupSource = attrs["catchup-source"]?.takeIf { it.isNotBlank() },
            timeshift = (attrs["timeshift"] ?: attrs["tvg-rec"])?.toIntOrNull(),
            userAgent = attrs["user-agent"] ?: attrs["http-user-agent"],
            referrer = attrs["referrer"] ?: attrs["http-referrer"],
        )
    }

    private fun findTitleComma(line: String, from: Int): Int {
        var inQuotes = false
        var i = from
        while (i < line.length) {
            // Each '"' flips the quoted state, so an unbalanced quote hides every later comma and
            // yields -1, which leaves the title empty.
            when (line[i]) {
                '"' -> inQuotes = !inQuotes
                ',' -> if (!inQuotes) return i
            }
            i++
        }
        return -1
    }

    /** Parses `key="value"` / `key=value` pairs in [start, end). */
    fun parseAttributes(line: String, start: Int, end: Int): Map<String, String> {
        // Keys are lowercased and a later duplicate overwrites an earlier one.
        val out = HashMap<String, String>(8)
        var i = start
        while (i < end) {
            while (i < end && (line[i] == ' ' || line[i] == '\t')) i++
            val keyStart = i
            while (i < end && line[i] != '=' && line[i] != ' ' && line[i] != '\t') i++
            if (i >= end || line[i] != '=') continue
            val key = line.substring(keyStart, i).lowercase()
            i++ // skip '='

            val value: String
            if (i < end && line[i] == '"') {
                // An unterminated quote, or a closing quote beyond end, takes the value up to end
                // and stops the scan.
                val closeQuote = line.indexOf('"', i + 1).let { if (it < 0 || it > end) end else it }
                value = line.substring(i + 1, closeQuote)
                i = closeQuote + 1
            } else {
                val valueStart = i
                while (i < end && line[i] != ' ' && line[i] != '\t') i++
                value = line.substring(valueStart, i)
            }
            // Keys starting with '#' are not stored, and values are trimmed.
            if (key.isNotEmpty() && key.first() != '#') out[key] = value.trim()
        }
        return out
    }

    /** Mutable carrier for an EXTINF awaiting its URL line. */
    class PendingEntry(
        val title: String,
        val duration: Long = -1L,
        val tvgId: String? = null,
        val tvgName: String? = null,
        val tvgLogo: String? = null,
        var group: String? = null,
        val channelNumber: Int? = null,
        val catchup: String? = null,
        val catchupDays: Int? = null,
        val catchupSource: String? = null,
        val timeshift: Int? = null,
        var userAgent: String? = null,
        var referrer: String? = null,
    ) {
        /**
         * For example, "http-user-agent=VLC" sets userAgent to "VLC"; an option without '=' gives
         * an empty value, and unknown keys are ignored.
         */
        fun applyOption(option: String) {
            val key = option.substringBefore('=').trim().lowercase()
            val value = option.substringAfter('=', "").trim()
            when (key) {
                "http-user-agent", "user-agent" -> userAgent = value
                "http-referrer", "http-referer", "referrer" -> referrer = value
            }
        }

        /**
         * Only the catchup fields and userAgent fall back to header values; referrer, group and
         * timeshift come from the entry alone.
         */
        fun toEntry(url: String, header: M3uHeader): M3uEntry = M3uEntry(
            title = title.ifEmpty { tvgName ?: url.substringAfterLast('/') },
            url = url,
            duration = duration,
            tvgId = tvgId,
            tvgName = tvgName,
            tvgLogo = tvgLogo,
            group = group,
            channelNumber = channelNumber,
            catchup = catchup ?: header.catchup,
            catchupDays = catchupDays ?: header.catchupDays,
            catchupSource = catchupSource ?: header.catchupSource,
            timeshift = timeshift,
            userAgent = userAgent ?: header.userAgent,
            referrer = referrer,
            kind = guessKind(url),
        )
    }

    companion object {

        const val BOM = "\uFEFF"

        private val VOD_EXTENSIONS = setOf("mp4", "mkv", "avi", "mov", "webm", "m4v", "wmv", "flv", "mpg", "mpeg")

        /** Schemes that must never be handed to a media source (RFC 3986 allows case-insensitive schemes). */
        private val BLOCKED_SCHEMES = setOf("file", "content", "data", "javascript", "android.resource")

        /**
         * Only checks for "://"; whether the scheme may be played is decided by isPlayableUrl.
         */
        fun looksLikeUrl(line: String): Boolean = line.contains("://")

        /**
         * A playable URL: `scheme://host...` where scheme starts with a letter and holds
         * alphanumerics, '+', '-', '.', and is not in [BLOCKED_SCHEMES].
         */
        fun isPlayableUrl(url: String): Boolean {
            val separator = url.indexOf("://")
            if (separator <= 0 || separator + 3 >= url.length) return false
            if (!url[0].isLetter()) return false
            for (i in 1 until separator) {
                val c = url[i]
                if (!c.isLetterOrDigit() && c != '+' && c != '-' && c != '.') return false
            }
            return url.substring(0, separator).lowercase() !in BLOCKED_SCHEMES
        }

        fun guessKind(url: String): ContentKind {
            // The query is cut off first, so "live/1.ts?f=.mp4" is LIVE, while "v/film.MKV?t=1" is
            // MOVIE; "/series/" is tested first, so a series path ending in .mp4 stays SERIES.
            val lower = url.substringBefore('?').lowercase()
            return when {
                "/series/" in lower -> ContentKind.SERIES
                "/movie/" in lower || "/movies/" in lower -> ContentKind.MOVIE
                lower.substringAfterLast('.', "") in VOD_EXTENSIONS -> ContentKind.MOVIE
                else -> ContentKind.LIVE
            }
        }
    }
}
