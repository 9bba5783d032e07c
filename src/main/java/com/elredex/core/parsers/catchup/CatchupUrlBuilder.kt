package com.elredex.core.parsers.catchup

import com.elredex.core.model.CatchupType
import com.elredex.core.model.Channel
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import javax.inject.Inject

/**
 * Turn a channel's catch-up configuration plus a time window into the URL that plays the archived
 * programme.
 *
 * Every method depends only on its arguments and the configured [zone] — no Android, no
 * persistence — so the whole builder unit-tests as plain JVM code.
 */
class CatchupUrlBuilder(
    private val zone: ZoneId,
) {
    /**
     * The injected constructor uses the device zone; tests pass an explicit zone instead.
     */
    @Inject
    constructor() : this(ZoneId.systemDefault())

    /**
     * Build the archive URL for playing [startMs]..[endMs] of [channel] now (at [nowMs], in
     * milliseconds since the epoch), or `null` when that's impossible: the channel has no
     * catch-up support ([CatchupType.NONE]), the programme hasn't started yet, or it's older than
     * the channel's archive depth (plus an hour of slack) still reaches.
     */
    fun build(
        channel: Channel,
        startMs: Long,
        endMs: Long,
        nowMs: Long,
    ): String? {
        if (channel.catchupType == CatchupType.NONE) return null
        // A programme starting exactly at nowMs counts as not started yet.
        if (startMs >= nowMs) return null

        // A catchupDays of zero or less means no depth limit. For 3 days the cutoff is 3 ×
        // 86,400,000 + 3,600,000 = 262,800,000 ms before now.
        if (channel.catchupDays > 0 && nowMs - startMs > channel.catchupDays.toLong() * DAY_MS + HOUR_MS) return null

        // the window is at least one minute long
        val safeEnd = endMs.coerceAtLeast(startMs + 60_000L)

        return when (channel.catchupType) {
            // This branch never runs because NONE already returned above; it is kept because the
            // when must cover every enum value.
            CatchupType.NONE -> null
            CatchupType.XTREAM -> xtream(channel.streamUrl, startMs, safeEnd)
            CatchupType.FLUSSONIC -> flussonic(channel.streamUrl, startMs, safeEnd)
            CatchupType.SHIFT -> shift(channel.streamUrl, channel.catchupSource, startMs, safeEnd, nowMs)
            // With no catchupSource, DEFAULT and APPEND fall back to the plain utc/lutc query
            // form.
            CatchupType.DEFAULT -> channel.catchupSource?.let { applyTemplate(it, startMs, safeEnd, nowMs) }
                ?: shift(channel.streamUrl, null, startMs, safeEnd, nowMs)
            // Unlike shift, APPEND always glues the template result onto streamUrl, even when the
            // result is a full URL.
            CatchupType.APPEND -> channel.catchupSource?.let { channel.streamUrl + applyTemplate(it, startMs, safeEnd, nowMs) }
                ?: shift(channel.streamUrl, null, startMs, safeEnd, nowMs)
        }
    }

    /**
     * Xtream catch-up: `{base}/timeshift/{user}/{pass}/{duration_min}/{YYYY-MM-DD:HH-MM}/{stream_id}.ts`.
     *
     * Returns `null` when the stream URL isn't in a shape this recognises, rather than guessing.
     */
    fun xtream(streamUrl: String, startMs: Long, endMs: Long): String? {
        val match = XTREAM_LIVE.matchEntire(streamUrl) ?: return null
        val (base, user, password, streamId) = match.destructured
        // Minutes are floored but never below 1, so a 90 s window gives 1.
        val durationMin = ((endMs - startMs) / 60_000L).coerceAtLeast(1)
        // The stamp uses the configured zone, not UTC.
        val at = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startMs), zone)
        val stamp = "%04d-%02d-%02d:%02d-%02d".format(Locale.ROOT, at.year, at.monthValue, at.dayOfMonth, at.hour, at.minute)
        return "$base/timeshift/$user/$password/$durationMin/$stamp/$streamId.ts"
    }

    /**
     * Flussonic: `{host}/{channel}/timeshift_abs-{start}.ts` (or a filename suffix/rename for an `.m3u8` playlist URL).
     * Returns `null` when the URL has no path separator.
     */
    fun flussonic(streamUrl: String, startMs: Long, endMs: Long): String? {
        // The query is split off, then reattached after the rewritten path. No query means no '?'
        // is added.
        val query = streamUrl.substringAfter('?', "").let { if (it.isEmpty()) "" else "?$it" }
        val urlPart = streamUrl.substringBefore('?')
        val startS = startMs / 1000
        val durationS = (endMs - startMs) / 1000
        val slash = urlPart.lastIndexOf('/')
        if (slash < 0) return null
        val dir = urlPart.substring(0, slash)
        val file = urlPart.substring(slash + 1)
        return when {
            // For example, dir/index.m3u8 with start 1000 s and duration 3600 s becomes
            // dir/index-1000-3600.m3u8.
            file.endsWith(".m3u8") -> "$dir/${file.removeSuffix(".m3u8")}-$startS-$durationS.m3u8$query"
            // The final segment is replaced here; in the else branch it is kept, with the
            // timeshift segment appended after it.
            file == "mpegts" || file.endsWith(".ts") -> "$dir/timeshift_abs-$startS.ts$query"
            else -> "$urlPart/timeshift_abs-$startS.ts$query"
        }
    }

    /**
     * `shift`: a `utc`/`lutc` query-string form — `?utc={utc}&lutc={lutc}` normally, or a
     * channel-specific [template] (the same placeholder vocabulary as [applyTemplate]) relative
     * to [streamUrl] when one is given; a template that resolves to a full URL is used as-is.
     */
    fun shift(streamUrl: String, template: String?, startMs: Long, endMs: Long, nowMs: Long): String {
        if (!template.isNullOrBlank()) {
            val resolved = applyTemplate(template, startMs, endMs, nowMs)
            // A template result containing "://" replaces streamUrl entirely; anything else is
            // treated as a suffix.
            return if ("://" in resolved) resolved else streamUrl + resolved
        }
        // Use '&' when streamUrl already carries a query, so the existing parameters are kept.
        val joiner = if ('?' in streamUrl) '&' else '?'
        return "$streamUrl${joiner}utc=${startMs / 1000}&lutc=${nowMs / 1000}"
    }

    /**
     * Substitute `{placeholder}`-style tokens in [template]. Unrecognised placeholders are left
     * as-is rather than silently dropped.
     */
    fun applyTemplate(template: String, startMs: Long, endMs: Long, nowMs: Long): String {
        val startS = startMs / 1000
        val endS = endMs / 1000
        val nowSec = nowMs / 1000
        // The duration uses the already truncated seconds. Start 1,500 ms and end 62,900 ms give
        // 62 − 1 = 61 s.
        val durationS = endS - startS
        val startZoned = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startMs), zone)
        val startUtc = ZonedDateTime.ofInstant(Instant.ofEpochMilli(startMs), ZoneOffset.UTC)
        val endZoned = ZonedDateTime.ofInstant(Instant.ofEpochMilli(endMs), zone)
        val endUtc = ZonedDateTime.ofInstant(Instant.ofEpochMilli(endMs), ZoneOffset.UTC)

        // The optional '$' is part of the match, so "${start}" is replaced whole, with no '$' left
        // behind.
        return PLACEHOLDER.replace(template) { match ->
            val name = match.groupValues[1]
            // An empty param, as in {utc:}, counts as no param and yields epoch seconds.
            val param = match.groupValues[2].takeIf { it.isNotEmpty() }
            // For duration and offset, a numeric param is a divisor. {duration:60} over 5,400 s
            // gives 90. A missing, non-numeric, zero or negative param divides by 1.
            when (name) {
                "timestamp" -> nowSec.toString()
                "utc" -> param?.let { formatDate(startUtc, it) } ?: startS.toString()
                // lutc ignores any :param
                "lutc" -> nowSec.toString()
                "start" -> param?.let { formatDate(startZoned, it) } ?: startS.toString()
                "end" -> param?.let { formatDate(endZoned, it) } ?: endS.toString()
                "utcend" -> param?.let { formatDate(endUtc, it) } ?: endS.toString()
                "duration" -> (durationS / (param?.toLongOrNull()?.coerceAtLeast(1) ?: 1)).toString()
                "offset" -> ((nowSec - startS) / (param?.toLongOrNull()?.coerceAtLeast(1) ?: 1)).toString()
                "now" -> nowSec.toString()
                "Y" -> pad(startZoned.year, 4)
                "m" -> pad(startZoned.monthValue)
                "d" -> pad(startZoned.dayOfMonth)
                "H" -> pad(startZoned.hour)
                "M" -> pad(startZoned.minute)
                "S" -> pad(startZoned.second)
                "start-format" -> formatDate(startZoned, param ?: "Y-m-d:H-M")
                "end-format" -> formatDate(endZoned, param ?: "Y-m-d:H-M")
                else -> match.value
            }
        }
    }

    /**
     * Format [time] per [pattern] using the same single-letter placeholders [applyTemplate]
     * recognises (`Y`/`m`/`d`/`H`/`M`/`S`) — any other character is emitted literally.
     */
    private fun formatDate(
        time: ZonedDateTime,
        pattern: String,
    ): String =
        buildString {
            for (c in pattern) {
                append(
                    when (c) {
                        'Y' -> pad(time.year, 4)
                        'm' -> pad(time.monthValue)
                        'd' -> pad(time.dayOfMonth)
                        'H' -> pad(time.hour)
                        'M' -> pad(time.minute) // minutes, not months: M = minute, m = month
                        'S' -> pad(time.second)
                        else -> c.toString()
                    },
                )
            }
        }

    /**
     * padStart only adds zeros and never truncates, so a five-digit year stays five digits.
     */
    private fun pad(value: Int, width: Int = 2): String = value.toString().padStart(width, '0')

    private companion object {
        const val HOUR_MS = 60 * 60 * 1_000L
        const val DAY_MS = 24 * HOUR_MS

        // https://host[:port][/live]/user/pass/stream_id[.ext] — the form Xtream catch-up needs
        val XTREAM_LIVE = Regex("""^(https?://[^/]+)(?:/live)?/([^/]+)/([^/]+)/(\d+)(?:\.\w+)?$""")

        // matches {name} or {name:param} — an optional leading $ is ignored.
        val PLACEHOLDER = Regex("""\$?\{([A-Za-z-]+)(?::([^}]*))?}""")
    }
}
