/*
 * Reads XMLTV data as a stream and turns it into channel and programme items. parse removes any
 * gzip wrapping, then passes the lazy sequence from items to the caller's block. items walks the
 * pull parser event by event. On each channel or programme start tag it hands control to
 * readChannel or readProgramme, which read up to that element's own end tag with help from
 * readText and skip, so the outer loop carries on just past the element. Bad or incomplete
 * programmes are dropped and counted in the optional stats.
 */
package com.elredex.core.parsers.xmltv

import com.elredex.core.parsers.io.StreamSupport
import java.io.InputStream
import java.util.Locale
import javax.inject.Inject
import org.xmlpull.v1.XmlPullParser

/**
 * Streaming XMLTV parser built on the pull parser. Channels and programmes are
 * yielded one at a time in document order, without building the whole list.
 */
class XmltvParser @Inject constructor(
    /** Source of the [XmlPullParser] to use; defaults to the platform parser. */
    private val parserFactory: () -> XmlPullParser = ::platformPullParser,
) {

    /**
     * Stream-parse [input] (gzip-aware) and hand the lazy item [Sequence] to [block].
     * The stream returned by the gzip check is closed once [block] returns, so the
     * sequence must be consumed inside [block]; [block]'s result is returned.
     */
    inline fun <R> parse(
        input: InputStream,
        offsetMinutes: Int = 0,
        maxDescriptionLength: Int = 2000,
        stats: XmltvParseStats? = null,
        block: (Sequence<XmltvItem>) -> R,
    ): R =
        StreamSupport.maybeGunzip(input).use { stream ->
            block(items(stream, offsetMinutes, maxDescriptionLength, stats))
        }

    /**
     * Turn an already gzip-unwrapped [input] into a lazy item [Sequence].
     * Does not unwrap gzip and does not close [input].
     */
    fun items(
        input: InputStream,
        offsetMinutes: Int = 0,
        maxDescriptionLength: Int = 2000,
        stats: XmltvParseStats? = null,
    ): Sequence<XmltvItem> = sequence {
        // The parser is made inside the sequence builder, so each new iteration of the sequence
        // makes a fresh parser and calls setInput on the same input again.
        val parser = parserFactory()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        // The Long literal makes the product a Long, so large offsets cannot overflow Int; for
        // example, 120 minutes gives 7_200_000 ms.
        val offsetMs = offsetMinutes * 60_000L
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // Other start tags, such as the root element, are not skipped, so the loop goes into
            // them and finds channel and programme elements at any depth.
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "channel" -> readChannel(parser)?.let { yield(it) }
                    "programme" -> readProgramme(parser, offsetMs, maxDescriptionLength, stats)?.let { yield(it) }
                }
            }
            // The read helpers stop on the element's END_TAG, so this next() moves past it.
            event = parser.next()
        }
    }

    private fun readChannel(parser: XmlPullParser): XmltvChannel? {
        val id = parser.getAttributeValue(null, "id")?.trim()
        val names = ArrayList<String>(2)
        var icon: String? = null
        // A pull parser gives the same depth to an element's START_TAG and its END_TAG. An END_TAG
        // at this depth therefore closes the channel, and ends from nested children are ignored.
        val depth = parser.depth
        while (true) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> if (parser.depth == depth) break
                XmlPullParser.START_TAG -> when (parser.name) {
                    "display-name" -> readText(parser)?.let(names::add)
                    "icon" -> icon = icon ?: parser.getAttributeValue(null, "src")
                    else -> skip(parser)
                }
                // Stops on truncated input instead of looping past the end of the document.
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        // The id is checked only after the element has been read, so the parser stays in position
        // even when a channel is dropped.
        if (id.isNullOrEmpty()) return null
        return XmltvChannel(id, names, icon)
    }

    private fun readProgramme(
        parser: XmlPullParser,
        offsetMs: Long,
        maxDescriptionLength: Int,
        stats: XmltvParseStats?,
    ): XmltvProgramme? {
        val channel = parser.getAttributeValue(null, "channel")?.trim()
        // Attributes must be read while the parser is still on the start tag, before any child is
        // read.
        val rawStart = XmltvTime.parse(parser.getAttributeValue(null, "start"))
        val rawStop = XmltvTime.parse(parser.getAttributeValue(null, "stop"))

        var title: String? = null
        var subtitle: String? = null
        var desc: String? = null
        val categories = ArrayList<String>(2)
        var icon: String? = null
        // Best episode number: prefer the human `onscreen` form, else `xmltv_ns`.
        var episodeNum: String? = null
        // Lower numbers win. Starting at MAX_VALUE means the first episode-num that has text is
        // accepted, whatever its system.
        var episodePriority = Int.MAX_VALUE
        var live = false
        var premiere = false

        val depth = parser.depth
        while (true) {
            val ev = parser.next()
            if (ev == XmlPullParser.END_TAG && parser.depth == depth) break
            if (ev == XmlPullParser.END_DOCUMENT) break
            if (ev != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "title" -> {
                    // readText still runs when a title is already set, because it has to consume
                    // the element. Only the first title is kept.
                    val v = readText(parser)
                    if (title == null) title = v
                }
                "sub-title" -> {
                    val v = readText(parser)
                    if (subtitle == null) subtitle = v
                }
                "desc" -> {
                    val v = readText(parser)
                    // Only the first description is kept, cut to at most maxDescriptionLength
                    // characters.
                    if (desc == null) desc = v?.take(maxDescriptionLength)
                }
                "category" -> readText(parser)?.let(categories::add)
                "icon" -> {
                    icon = icon ?: parser.getAttributeValue(null, "src")
                    skip(parser)
                }
                "premiere" -> {
                    premiere = true
                    skip(parser)
                }
                "live" -> {
                    live = true
                    skip(parser)
                }
                "episode-num" -> {
                    val system = parser.getAttributeValue(null, "system")
                    val text = readText(parser)
                    val priority = when (system) {
                        "onscreen" -> 0
                        "xmltv_ns" -> 1
                        else -> 2
                    }
                    // Example: an xmltv_ns value followed by an onscreen one is replaced, since 0
                    // < 1. Of two entries from other systems, the first stays, since 2 < 2 is
                    // false. The xmltv_ns value "0.5.0/2" becomes "S01E06". If it cannot be
                    // formatted, the raw text is used.
                    if (text != null && priority < episodePriority) {
                        episodeNum = if (system == "xmltv_ns") formatXmltvNs(text) ?: text else text
                        episodePriority = priority
                    }
                }
                else -> skip(parser)
            }
        }

        // A missing or unparsable start time counts as failed. A missing channel or blank title
        // counts as skipped.
        if (rawStart == null) {
            stats?.let { it.failed++ }
            return null
        }
        if (channel.isNullOrEmpty() || title.isNullOrBlank()) {
            stats?.let { it.skipped++ }
            return null
        }
        // If stop is missing or not after start, the programme lasts one hour. With start 1000 and
        // stop 1000, end is 3_601_000. The offset is then added to both ends.
        val end = if (rawStop != null && rawStop > rawStart) rawStop else rawStart + 3_600_000L
        return XmltvProgramme(
            channelId = channel,
            startMs = rawStart + offsetMs,
            endMs = end + offsetMs,
            title = title.trim(),
            subtitle = subtitle,
            description = desc,
            categories = categories,
            iconUrl = icon,
            episodeNum = episodeNum,
            isLiveFlag = live,
            isPremiere = premiere,
        )
    }

    /**
     * Concatenate all TEXT/CDATA under the current element; child elements are
     * [skip]ped. Returns null when the trimmed text is empty.
     */
    private fun readText(parser: XmlPullParser): String? {
        val depth = parser.depth
        val sb = StringBuilder()
        while (true) {
            when (parser.next()) {
                // Only direct text is collected, because child elements are skipped. For example,
                // <title>A<b>x</b>B</title> gives "AB".
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> sb.append(parser.text)
                XmlPullParser.START_TAG -> skip(parser)
                // The parser is left on the element's own END_TAG.
                XmlPullParser.END_TAG -> if (parser.depth == depth) break
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return sb.toString().trim().ifEmpty { null }
    }

    /** Consume the whole element (current START_TAG and its matching END_TAG). */
    private fun skip(parser: XmlPullParser) {
        // The counter is relative: 1 means inside the current element, and the loop ends on its
        // matching END_TAG.
        if (parser.eventType != XmlPullParser.START_TAG) return
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    companion object {
        /**
         * `xmltv_ns` episode numbers are 0-based `season.episode[.part]`
         * (e.g. `0.5.0/2`). Return a 1-based `S01E06` code, or null if unusable.
         */
        fun formatXmltvNs(value: String): String? {
            // Example: "1/3.4/10" gives season 1 and episode 4, so S02E05. ".4." has an empty
            // season, so it gives E05. "3" has only one part, so it gives null. Locale.ROOT keeps
            // the output the same whatever the default locale.
            val parts = value.split('.')
            if (parts.size < 2) return null
            val season = parts[0].substringBefore('/').trim().toIntOrNull()
            val episode = parts[1].substringBefore('/').trim().toIntOrNull()
            return when {
                season != null && episode != null -> "S%02dE%02d".format(Locale.ROOT, season + 1, episode + 1)
                episode != null -> "E%02d".format(Locale.ROOT, episode + 1)
                else -> null
            }
        }
    }
}
