/*
 * Checks pure model helpers with plain assertions and no UI or network: parsing and formatting of
 * user-agent lists, parsing and rewriting of multicast stream URLs, and profile-based filtering.
 * Each test gives edge inputs such as blank, duplicate, oversized or wrong-scheme values and pins
 * the exact result.
 */
package com.elredex.core.model

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelTest {

    @Test
    fun `user agent lists and presets`() {
        // Lines split on CRLF and are trimmed; the padded third entry carrying a control character
        // does not come back as an extra entry.
        assertEquals(listOf("a", "b"), UserAgents.parse("a\r\nb\r\n a \u0007"))
        // Twenty lines are capped at MAX_ENTRIES.
        assertEquals(UserAgents.MAX_ENTRIES, UserAgents.parse((1..20).joinToString("\n")).size)
        // A list of only blank entries formats to null, not an empty string.
        assertNull(UserAgents.format(listOf(" ", "\t")))
        // Formatting drops the repeated "x" and joins with newlines.
        assertEquals("x\ny", UserAgents.format(listOf("x", "y", "x")))
        // A blank own value falls back to the defaults, with the duplicate removed.
        assertEquals(listOf("d"), UserAgents.effective(" \n", listOf("d", "d")))
        assertEquals(listOf("own"), UserAgents.effective("own", listOf("d")))
        // The summary names the first entry by its preset label and counts the rest as "+1".
        assertEquals("VLC +1", UserAgents.summary(listOf(UserAgentPresets.VLC.userAgent, "z"), "Standard"))
        assertEquals("Standard", UserAgents.summary(emptyList(), "Standard"))
        assertEquals(UserAgentPresets.KODI, UserAgentPresets.byId("kodi"))
        // A 400-character agent is cut to MAX_LENGTH.
        assertEquals(UserAgents.MAX_LENGTH, UserAgents.sanitize("x".repeat(400))!!.length)
    }

    @Test
    fun `multicast urls`() {
        // The address before "@" becomes the source and the one after it the group; the query
        // string is not part of the target.
        val ssm = MulticastUrl.parse("udp://10.0.0.9@232.1.1.1:5000?pkt=1")!!
        assertEquals(MulticastTarget("udp", "232.1.1.1", 5000, "10.0.0.9"), ssm)
        // For ffmpeg the source moves into a "sources" parameter appended after the existing
        // query.
        assertEquals("udp://232.1.1.1:5000?pkt=1&sources=10.0.0.9", MulticastUrl.toFfmpegUrl("udp://10.0.0.9@232.1.1.1:5000?pkt=1"))
        assertTrue(MulticastUrl.isSourceSpecific("rtp://232.1.1.1:5000?sources=10.0.0.9"))
        assertFalse(MulticastUrl.isSourceSpecific("udp://@239.0.0.1:1234"))
        // A group outside the multicast range is rejected, even with a source given.
        assertNull(MulticastUrl.parse("udp://10.0.0.9@10.0.0.1:5000"))
        assertNull(MulticastUrl.parse("http://232.1.1.1:5000"))
        // Without a source the URL passes through unchanged.
        assertEquals("udp://@239.0.0.1:1234", MulticastUrl.toFfmpegUrl("udp://@239.0.0.1:1234"))
    }

    @Test
    fun `profile filter hides locked categories from kids`() {
        val open = Category(1, 1, "a", "A", kind = ContentKind.LIVE)
        val locked = open.copy(id = 2, isLocked = true)
        val kids = Profile(2, "Kids", isKids = true)
        val parent = Profile(1, "Default")
        // The kids profile loses the locked category; the parent profile keeps both.
        assertEquals(listOf(open), ProfileFilter.visibleCategories(listOf(open, locked), kids))
        assertEquals(listOf(open, locked), ProfileFilter.visibleCategories(listOf(open, locked), parent))
        // Id 2 in the blocked set counts as blocked only for the kids profile.
        assertTrue(ProfileFilter.isBlocked(2, setOf(2L), kids))
        assertFalse(ProfileFilter.isBlocked(2, setOf(2L), parent))
        // Going from the kids profile to the parent needs the PIN; the reverse and a null first
        // profile do not.
        assertTrue(ProfileFilter.switchRequiresPin(kids, parent))
        assertFalse(ProfileFilter.switchRequiresPin(parent, kids))
        assertFalse(ProfileFilter.switchRequiresPin(null, parent))
    }
}
