/*
 * Tests the M3U, XMLTV, sports-classification and catch-up URL code on inline inputs, with no
 * network. The M3U playlist and the XMLTV document each mix valid entries with broken ones. One
 * parse therefore checks both the mapped values and the skip and failure counters. The catch-up
 * test fixes the zone to UTC, so every formatted time in the expected URLs is fixed.
 */
package com.elredex.core.parsers

import com.elredex.core.model.CatchupType
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.parsers.catchup.CatchupUrlBuilder
import com.elredex.core.parsers.m3u.M3uMapper
import com.elredex.core.parsers.m3u.M3uParseStats
import com.elredex.core.parsers.m3u.M3uParser
import com.elredex.core.parsers.xmltv.SportEventClassifier
import com.elredex.core.parsers.xmltv.XmltvChannel
import com.elredex.core.parsers.xmltv.XmltvParseStats
import com.elredex.core.parsers.xmltv.XmltvParser
import com.elredex.core.parsers.xmltv.XmltvProgramme
import java.io.ByteArrayOutputStream
import java.time.ZoneOffset
import java.util.zip.GZIPOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ParsersTest {

    private val playlist = """
        |${'\uFEFF'}  #EXTM3U url-tvg="http://epg/a.xml, http://epg/b.xml" catchup-source=""
        |#EXTINF:-1 tvg-id="das.erste" tvg-logo="http://l/1.png" group-title="News, Info" catchup="shift" catchup-days="3",Das Erste
        |#EXTVLCOPT:http-user-agent=Kodi/21
        |#EXTVLCOPT:http-referrer=http://ref.example/
        |http://tv.example/live/1.ts
        |#EXTINF:5400 group-title="Filme",Ein Film
        |http://tv.example/movie/u/p/7.mkv?t=a.b
        |#EXTINF:-1,Broken
        |#EXTINF:-1 timeshift="25",Zwei
        |http://tv.example/live/2.ts
        |file:///etc/passwd
        |#EXTINF:-1,No URL at the end
    """.trimMargin()

    @Test
    fun `m3u playlist is parsed and mapped to categories, channels and vod`() {
        val stats = M3uParseStats()
        // The playlist is gzipped in memory, so parse must detect and unpack compressed input.
        val gz = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(playlist.toByteArray()) } }
        // The entries are collected inside the block passed to parse, and parse returns the
        // block's result.
        val (header, entries) = M3uParser().parse(gz.toByteArray().inputStream(), stats) { h, e -> h to e.toList() }

        assertTrue(header.declared)
        // url-tvg holds two comma-separated URLs, and both are split out and trimmed.
        assertEquals(listOf("http://epg/a.xml", "http://epg/b.xml"), header.epgUrls)
        // An empty catchup-source attribute yields null.
        assertNull(header.catchupSource)
        assertEquals(listOf("Das Erste", "Ein Film", "Zwei"), entries.map { it.title })
        assertEquals(2, stats.skipped)
        // The three broken parts of the playlist account for two skips and one failure.
        assertEquals(1, stats.failed)

        val live = M3uMapper.toChannel(9, entries[0], 0)
        // The comma inside the quoted group-title stays part of the group name.
        assertEquals("News, Info", live.groupTitle)
        assertEquals(M3uMapper.categoryId(9, ContentKind.LIVE, "News, Info"), live.categoryId)
        assertEquals("das.erste", live.epgChannelId)
        assertEquals(CatchupType.SHIFT to 3, live.catchupType to live.catchupDays)
        // The #EXTVLCOPT lines after an #EXTINF attach their user agent and referrer to that
        // entry.
        assertEquals("Kodi/21" to "http://ref.example/", live.userAgent to live.referrer)
        // The third argument of toChannel does not affect the id: 0 and 5 give the same one.
        assertEquals(M3uMapper.toChannel(9, entries[0], 5).id, live.id)

        val timeshift = M3uMapper.toChannel(9, entries[2], 1)
        // A timeshift attribute with no catchup attribute still gives SHIFT, here with 2 days from
        // the value 25.
        assertEquals(CatchupType.SHIFT to 2, timeshift.catchupType to timeshift.catchupDays)

        val movie = M3uMapper.toVod(9, entries[1], addedAt = 100)
        assertEquals(ContentKind.MOVIE, movie.kind)
        // The query ?t=a.b does not count toward the extension, which comes from the path alone.
        assertEquals("mkv", movie.containerExtension)
        // Only the last path segment's extension counts: a dot in the host or an earlier segment does not.
        assertNull(M3uMapper.toVod(9, entries[1].copy(url = "http://vod.example/movie/alice/pw/556"), 0).containerExtension)
        assertNull(M3uMapper.toVod(9, entries[1].copy(url = "http://vod.example/movies/film.v2/stream"), 0).containerExtension)
        // durationSec comes from the #EXTINF duration, 5400.
        assertEquals(5400L, movie.durationSec)
        assertEquals("Filme", M3uMapper.category(9, ContentKind.MOVIE, movie.genre, 0).remoteId)
        assertEquals(M3uMapper.UNCATEGORIZED, M3uMapper.category(9, ContentKind.LIVE, null, 0).name)
        // An unknown catch-up name falls back to NONE.
        assertEquals(CatchupType.NONE, M3uMapper.parseCatchupType("bogus", 5))

        // A playlist that is not UTF-8 is read as windows-1252.
        val latin = "#EXTM3U\n#EXTINF:-1,Tatort Münster\nhttp://tv.example/3.ts\n".toByteArray(Charsets.ISO_8859_1)
        // In ISO-8859-1 the ü is a single byte that is not valid UTF-8, so the fallback decoding
        // has to restore it.
        assertEquals(listOf("Tatort Münster"), M3uParser().parse(latin.inputStream()) { _, e -> e.map { it.title }.toList() })
    }

    /**
     * Holds one valid programme with two titles, one with an unparsable start, one with a blank
     * title, and one with no stop time.
     */
    private val xmltv = """
        <?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="ard"><display-name>Das Erste</display-name><icon src="http://l/ard.png"/></channel>
          <programme start="20260707143000 +0200" stop="20260707160000 +0200" channel="ard">
            <title>Tagesschau</title><title>second</title><desc>News</desc>
            <category>News</category><episode-num system="xmltv_ns">1.4.0/1</episode-num>
          </programme>
          <programme start="garbage" channel="ard"><title>Bad</title></programme>
          <programme start="20260707160000 +0000" channel="ard"><title>   </title></programme>
          <programme start="20260707180000 +0000" channel="ard"><title>FC Bayern vs. Borussia Dortmund</title>
            <category>Sport</category><live/></programme>
        </tv>
    """.trimIndent()

    @Test
    fun `xmltv is parsed with offsets and survives malformed programmes`() {
        val stats = XmltvParseStats()
        // offsetMinutes shifts every parsed time by 60 minutes. The block receives channels and
        // programmes as one mixed sequence.
        val items = XmltvParser().parse(xmltv.byteInputStream(), offsetMinutes = 60, stats = stats) { it.toList() }
        val channel = items.filterIsInstance<XmltvChannel>().single()
        assertEquals("ard", channel.id)
        assertEquals("http://l/ard.png", channel.iconUrl)

        val programmes = items.filterIsInstance<XmltvProgramme>()
        // Only the first of the two titles is kept, and the programmes with a bad start or a blank
        // title are left out.
        assertEquals(listOf("Tagesschau", "FC Bayern vs. Borussia Dortmund"), programmes.map { it.title })
        val news = programmes[0]
        // 14:30 at +02:00 is 12:30 UTC; the source offset adds one hour.
        assertEquals(java.time.Instant.parse("2026-07-07T13:30:00Z").toEpochMilli(), news.startMs)
        // 14:30 to 16:00 at the same offset is 90 minutes, so the offset moves start and end
        // together.
        assertEquals(90 * 60_000L, news.endMs - news.startMs)
        assertEquals("News", news.description)
        // xmltv_ns numbers are zero-based, so 1.4.0/1 is season 2, episode 5, written S02E05.
        assertEquals("S02E05", news.episodeNum)
        // The last programme has no stop time and nothing after it, and it is given one hour.
        assertEquals(3_600_000L, programmes[1].endMs - programmes[1].startMs)
        assertTrue(programmes[1].isLiveFlag)
        assertEquals(1, stats.failed)
        // The bad start and the blank title count as one failure and one skip.
        assertEquals(1, stats.skipped)
    }

    @Test
    fun `sports events are classified from categories, matchups and live markers`() {
        val classifier = SportEventClassifier()
        // A matchup title with vs., a Sport category and the live flag is both a sport event and
        // live.
        val match = classifier.classify("FC Bayern vs. Borussia Dortmund", null, listOf("Sport"), liveFlag = true)
        assertTrue(match.isSport && match.isLive)
        val talk = classifier.classify("Talkshow - Folge 3", null, emptyList(), liveFlag = false)
        assertFalse(talk.isSport)
        // With a Sport category but no live flag, the event counts as sport but is not marked
        // live.
        val replay = classifier.classify("Bundesliga Konferenz", null, listOf("Sport"), liveFlag = false)
        assertTrue(replay.isSport)
        assertFalse(replay.isLive)
        // Highlights with the same category are not treated as a sport event.
        assertFalse(classifier.classify("Bundesliga Highlights", null, listOf("Sport"), liveFlag = false).isSport)
    }

    @Test
    fun `catch-up urls are built for each catch-up type`() {
        // Formatted start values use the zone given here; with UTC they equal the instant's UTC
        // fields.
        val builder = CatchupUrlBuilder(ZoneOffset.UTC)
        val start = java.time.Instant.parse("2026-07-07T12:30:00Z").toEpochMilli()
        val end = start + 90 * 60_000L
        // now is three hours after start, so the 90-minute programme has ended and lies inside the
        // catch-up window.
        val now = start + 3 * 3_600_000L
        fun channel(type: CatchupType, url: String, source: String? = null, days: Int = 2) = Channel(
            id = 1, sourceId = 1, remoteId = "1", name = "c", streamUrl = url,
            catchupType = type, catchupDays = days, catchupSource = source,
        )
        // s and n are start and now in epoch seconds, the unit the URLs expect.
        val s = start / 1000
        val n = now / 1000

        // XTREAM rewrites /live/u/p/42.ts into /timeshift/u/p/<minutes>/<start>/42.ts. Here the
        // minutes are 90 and the start is formatted as year-month-day:hour-minute.
        assertEquals(
            "http://x.tv:8080/timeshift/u/p/90/2026-07-07:12-30/42.ts",
            builder.build(channel(CatchupType.XTREAM, "http://x.tv:8080/live/u/p/42.ts"), start, end, now),
        )
        // FLUSSONIC on an HLS index inserts the start in seconds and the duration in seconds (90 ×
        // 60 = 5400) before .m3u8 and keeps the query. On an mpegts path it uses timeshift_abs
        // with the start instead.
        assertEquals(
            "http://f.tv/ch/index-$s-5400.m3u8?tok=1",
            builder.build(channel(CatchupType.FLUSSONIC, "http://f.tv/ch/index.m3u8?tok=1"), start, end, now),
        )
        assertEquals("http://f.tv/ch/timeshift_abs-$s.ts", builder.build(channel(CatchupType.FLUSSONIC, "http://f.tv/ch/mpegts"), start, end, now))
        // SHIFT appends utc as the start in seconds and lutc as now in seconds, joined with &
        // because the URL already has a query.
        assertEquals("http://s.tv/1.ts?a=1&utc=$s&lutc=$n", builder.build(channel(CatchupType.SHIFT, "http://s.tv/1.ts?a=1"), start, end, now))
        // DEFAULT fills the catchup-source template. {utc} is the start in seconds, {duration:60}
        // is 5400 seconds divided by 60, giving 90, and ${start-format} is the formatted start.
        assertEquals(
            "http://arc.tv/1?from=$s&dur=90&d=2026-07-07:12-30",
            builder.build(channel(CatchupType.DEFAULT, "http://s.tv/1.ts", "http://arc.tv/1?from={utc}&dur={duration:60}&d=\${start-format}"), start, end, now),
        )
        // APPEND adds the filled template to the stream URL. {Y}{m}{d}{H}{M}{S} spell out the
        // start, and {offset} is now minus start in seconds, 10800 here.
        assertEquals(
            "http://s.tv/1.ts?start=20260707123000&off=${n - s}",
            builder.build(channel(CatchupType.APPEND, "http://s.tv/1.ts", "?start={Y}{m}{d}{H}{M}{S}&off={offset}"), start, end, now),
        )
        // A channel with no catch-up type gives no URL.
        assertNull(builder.build(channel(CatchupType.NONE, "http://s.tv/1.ts"), start, end, now))
        // A programme starting at now and ending after it gives null.
        assertNull(builder.build(channel(CatchupType.SHIFT, "http://s.tv/1.ts"), now, now + 1, now))
        // A start three days back lies outside a one-day catch-up window, so the result is null.
        assertNull(builder.build(channel(CatchupType.SHIFT, "http://s.tv/1.ts", days = 1), now - 3 * 86_400_000L, now, now))
        assertNull(builder.build(channel(CatchupType.XTREAM, "c0re://source/1/live/42.ts"), start, end, now))
    }
}
