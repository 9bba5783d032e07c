package com.elredex.core.common

import com.elredex.core.common.id.StableId
import com.elredex.core.common.net.LocalNetworkAddress
import com.elredex.core.common.net.LocalNetworkPolicy
import com.elredex.core.common.text.TextNormalizer
import com.elredex.core.common.time.TimeFormat
import com.elredex.core.common.url.ExternalPlaybackUrls
import com.elredex.core.common.url.SourceUrls
import java.net.ConnectException
import java.io.IOException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommonTest {

    @Test
    fun `source url placeholders round-trip`() {
        val url = SourceUrls.xtream(7, SourceUrls.KIND_MOVIE, 42, " .mkv ")
        assertEquals("c0re://source/7/movie/42.mkv", url)
        val ref = SourceUrls.parse(url)!!
        assertEquals(Triple(7L, "42", "mkv"), Triple(ref.sourceId, ref.remoteId, ref.extension))
        assertEquals("c0re://source/7/path/Items/1?x=1", SourceUrls.path(7, "/Items/1?x=1"))
        assertNull(SourceUrls.parse("c0re://source/x/live/1"))
        assertNull(SourceUrls.parse("http://host/live/1"))
    }

    @Test
    fun `m3u credentials are lifted from userinfo, xtream paths and query and spliced back`() {
        val fromUserInfo = SourceUrls.sanitizeM3uUrl("http://bob:s3cr%40t@host/list.m3u")!!
        assertEquals("http://__c0user__:__c0pass__@host/list.m3u", fromUserInfo.template)
        assertEquals(SourceUrls.EmbeddedCredentials("bob", "s3cr%40t"), fromUserInfo.credentials)

        val fromPath = SourceUrls.sanitizeM3uUrl("http://host:8080/live/bob/pw/12.ts")!!
        assertEquals("http://host:8080/live/__c0user__/__c0pass__/12.ts", fromPath.template)

        val fromQuery = SourceUrls.sanitizeM3uUrl("https://host/get.php?Username=bob&password=pw&type=m3u")!!
        assertEquals("https://host/get.php?username=__c0user__&password=__c0pass__&type=m3u", fromQuery.template)
        assertNull(SourceUrls.sanitizeM3uUrl("https://host/get.php?username=bob"))
        assertNull(SourceUrls.sanitizeM3uUrl("ftp://bob:pw@host/x"))

        val placeholder = SourceUrls.m3u(3, fromQuery.template)
        val rest = SourceUrls.parse(placeholder)!!.rest
        assertEquals("https://host/get.php?username=bob&password=pw&type=m3u", SourceUrls.resolveM3u(rest, "bob", "pw"))
    }

    @Test
    fun `credential params are stripped and stored urls scrubbed per source type`() {
        assertEquals("http://jf/Items/1?b=2#f", SourceUrls.stripCredentialParams("http://jf/Items/1?api_key=k&&b=2#f"))
        assertEquals("http://jf/a?&b", SourceUrls.stripCredentialParams("http://jf/a?&b"))
        assertEquals(
            "c0re://source/5/path/Items/1",
            SourceUrls.sanitizeStored("http://jf:8096/Items/1?api_key=k", 5, "JELLYFIN", "http://jf:8096/", isStream = true),
        )
        assertEquals("http://cdn/x", SourceUrls.sanitizeStored("http://cdn/x?X-Plex-Token=t", 5, "PLEX", "http://plex", isStream = false))
        assertEquals("c0re://source/5/live/9.ts", SourceUrls.sanitizeStored("http://x/live/u/p/9.ts", 5, "XTREAM", "http://x", isStream = true))
        assertEquals("", SourceUrls.sanitizeStored("http://x/timeshift/u/p/60/2026/9.ts", 5, "XTREAM", "http://x", isStream = true))
        assertNull(SourceUrls.sanitizeStored("http://x/live/u/p/9.ts", 5, "XTREAM", "http://x", isStream = false))
        assertNull(SourceUrls.sanitizeStored("c0re://source/5/live/9", 5, "XTREAM", "http://x", isStream = true))
    }

    @Test
    fun `external playback urls are gated`() {
        assertTrue(ExternalPlaybackUrls.isLaunchable("rtsp://cam/stream"))
        assertFalse(ExternalPlaybackUrls.isLaunchable("-vf=evil"))
        assertFalse(ExternalPlaybackUrls.isLaunchable("http://a/b c"))
        assertFalse(ExternalPlaybackUrls.isLaunchable("javascript:alert(1)"))
        assertTrue(ExternalPlaybackUrls.containsCredentials("http://u:p@h/x"))
        assertTrue(ExternalPlaybackUrls.containsCredentials("http://h/x?Token=1"))
        assertTrue(ExternalPlaybackUrls.containsCredentials("http://h/series/u/p/1.mkv"))
        assertFalse(ExternalPlaybackUrls.containsCredentials("http://h/movies/1.mkv?lang=de"))
    }

    @Test
    fun `local network addresses and the permission policy`() {
        listOf("192.168.1.5", "10.0.0.1", "172.20.1.1", "169.254.1.1", "239.1.1.1", "fd00::1", "fe80::1", "[::ffff:192.168.0.1]", "nas.local", "tvbox")
            .forEach { assertTrue(LocalNetworkAddress.isLocal(it), it) }
        listOf("127.0.0.1", "8.8.8.8", "100.64.0.1", "172.32.0.1", "example.com", "::1")
            .forEach { assertFalse(LocalNetworkAddress.isLocal(it), it) }
        assertEquals("192.168.1.5", LocalNetworkAddress.hostOf("http://user:pw@192.168.1.5:8080/x"))

        val lan = "http://192.168.1.5/x"
        assertFalse(LocalNetworkPolicy.needsPermission(36, lan, permissionGranted = false))
        assertTrue(LocalNetworkPolicy.needsPermission(37, lan, permissionGranted = false))
        assertFalse(LocalNetworkPolicy.needsPermission(37, lan, permissionGranted = true))
        assertFalse(LocalNetworkPolicy.needsPermission(37, "http://example.com", permissionGranted = false))

        val refused = IOException("wrapped", ConnectException("refused"))
        val mapped = LocalNetworkPolicy.mapError(37, lan, false, refused) as AppError.Network
        assertEquals(LocalNetworkPolicy.DENIED_MESSAGE to refused, mapped.message to mapped.cause)
        assertNull(LocalNetworkPolicy.mapError(37, lan, false, IOException("other")))
        assertNull(LocalNetworkPolicy.mapError(37, lan, true, refused))
    }

    @Test
    fun `text normalisation, stable ids and time formatting`() {
        assertEquals("strasse munchen", TextNormalizer.fold("Straße MÜNCHEN"))
        assertEquals("tag* schau*", TextNormalizer.toFtsQuery("  Tag \"schau\" "))
        assertNull(TextNormalizer.toFtsQuery("  \"* "))

        assertEquals(StableId.of(1L, "live", "u"), StableId.of(1L, "live", "u"))
        assertNotEquals(StableId.of("ab", "c"), StableId.of("a", "bc"))
        assertNotEquals(StableId.of(null), StableId.of(""))
        assertTrue(StableId.of(1L, "x") > 0)

        assertEquals("1:01:05", TimeFormat.formatDuration(3_665_000))
        assertEquals("0:01", TimeFormat.formatDuration(1_999))
        assertEquals("0:00", TimeFormat.formatDuration(-5))
        assertEquals("+5 ms", TimeFormat.formatSignedMillis(5))
        assertEquals(0.25f, TimeFormat.progress(0, 100, 25))
        assertEquals(1f, TimeFormat.progress(0, 100, 500))
        assertEquals(-1_800_000L, TimeFormat.floorToSlot(-1))
        assertEquals("1.5 KB", TimeFormat.formatBytes(1536))
        assertEquals("512 B", TimeFormat.formatBytes(512))
    }
}
