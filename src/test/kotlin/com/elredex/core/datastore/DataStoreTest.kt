/*
 * Runs the desktop data stores end to end in a temporary folder. DesktopDataStores opens the
 * encrypted secure and preferences stores in one directory. SecureStorage,
 * UserPreferencesRepository, ParentalControl and ParentalSession are built over those stores and
 * checked only through their public calls. Values are written through one wrapper and read back
 * through the same instance or through a new DesktopDataStores over copied files, so they must
 * survive a reload from disk.
 */
package com.elredex.core.datastore

import com.elredex.core.common.time.Clock
import com.elredex.core.datastore.crypto.PinHasher
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.SourceType
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DataStoreTest {

    /**
     * Created when the class is instantiated. JUnit Jupiter makes a fresh instance for each test
     * method by default, so every test gets its own empty folder.
     */
    private val root = Files.createTempDirectory("stores").toFile()

    @AfterEach
    fun clean() {
        // Deletes everything a test wrote, including the reopened copies, because they are placed
        // under the same root.
        root.deleteRecursively()
    }

    /** DataStore allows one live store per file, so a "new instance" opens a copy of the folder. */
    private fun reopen(from: File, name: String, change: (File) -> Unit = {}): DesktopDataStores {
        val copy = File(root, name)
        // The copy is taken after the writes to the original folder. The change callback then
        // alters only the copy, so the original stays intact for later reopens.
        from.copyRecursively(copy)
        change(copy)
        return DesktopDataStores(copy)
    }

    @Test
    fun `stores are encrypted, survive a new instance and reset when corrupt`() = runBlocking<Unit> {
        val dir = File(root, "a")
        val stores = DesktopDataStores(dir)
        SecureStorage(stores.secure).setCredentials(1, SourceCredentials(password = "geheim-passwort"))
        UserPreferencesRepository(stores.preferences).addSearchQuery("Tagesschau")
        // Reads the raw bytes as text. Neither a secret value nor a field name such as
        // lastSearchQueries may appear, which rules out a plain-text file.
        for (name in listOf("secure.enc", "preferences.enc")) {
            val text = File(dir, name).readBytes().decodeToString()
            assertFalse("geheim" in text || "Tagesschau" in text || "lastSearchQueries" in text, name)
        }

        // Copy "b" is read by a new DesktopDataStores, so the values can only come from the
        // encrypted files and the key on disk.
        val again = reopen(dir, "b")
        assertEquals("geheim-passwort", SecureStorage(again.secure).credentials(1)?.password)
        assertEquals(listOf("Tagesschau"), UserPreferencesRepository(again.preferences).preferences.first().lastSearchQueries)

        // Only preferences.enc is overwritten with bytes that are not valid ciphertext. That store
        // falls back to the default UserPreferences, while the secure store in the same folder
        // still decrypts.
        val corrupt = reopen(dir, "c") { File(it, "preferences.enc").writeText("kaputt") }
        assertEquals(UserPreferences(), corrupt.preferences.data.first())
        assertEquals("geheim-passwort", SecureStorage(corrupt.secure).credentials(1)?.password)

        // Replacing key.bin with other key bytes leaves the old ciphertext unreadable.
        // SecureStorage reports no credentials instead of throwing, while a direct decrypt with
        // the new cipher raises a GeneralSecurityException.
        val otherKey = reopen(dir, "d") { File(it, "key.bin").writeBytes(ByteArray(32) { 7 }) }
        assertNull(SecureStorage(otherKey.secure).credentials(1))
        assertThrows(java.security.GeneralSecurityException::class.java) {
            otherKey.cipher.decrypt(File(dir, "secure.enc").readBytes())
        }
    }

    @Test
    fun `secure storage keeps secrets per source and clears what belongs together`() = runBlocking<Unit> {
        val storage = SecureStorage(DesktopDataStores(root).secure)
        // The visible config carries a URL without credentials. fullSource must return it with the
        // stored secret URL swapped in.
        val source = SourceConfig(id = 3, name = "s", type = SourceType.M3U, url = "http://host/…", epgUrl = "http://epg")
        storage.setCredentials(3, SourceCredentials(password = "pw", userId = "bob"))
        storage.setSourceUrls(3, SourceUrlSecrets(url = "http://bob:pw@host/list.m3u"))
        assertEquals(source.copy(url = "http://bob:pw@host/list.m3u"), storage.fullSource(source))
        // Clearing the credentials also removes the URL secrets of the same source, so fullSource
        // then gives back the config unchanged.
        storage.setCredentials(3, null)
        assertNull(storage.sourceUrls(3))
        assertEquals(source, storage.fullSource(source))
        // An empty SourceUrlSecrets is not kept, so reading it back yields null.
        storage.setSourceUrls(4, SourceUrlSecrets())
        assertNull(storage.sourceUrls(4))

        // Arguments are trimmed, and the empty third argument is read back as null. With it
        // missing, openSubtitlesLogin is null while the API key flow still emits "key".
        storage.setOpenSubtitles(" key ", " demo ", "")
        assertEquals(Triple("key", "demo", null), storage.openSubtitlesConfig())
        assertNull(storage.openSubtitlesLogin())
        assertEquals("key", storage.openSubtitlesApiKey.first())

        // A null secret is read back as an empty string. Once tokens are saved, traktConnected
        // reports true.
        storage.setTraktClient(" id ", null)
        storage.setTraktTokens(TraktTokens("a", "r", 5))
        assertEquals("id" to "", storage.traktClient())
        assertTrue(storage.traktConnected.first())
        // A blank client id removes the client and drops the stored tokens as well, so
        // traktConfigured turns false.
        storage.setTraktClient(" ", "secret")
        assertNull(storage.traktClient())
        assertNull(storage.traktTokens())
        assertFalse(storage.traktConfigured.first())

        val hash = PinHasher(1_000).hash("1234")
        storage.setParentalPinHash(hash)
        assertEquals(hash, storage.parentalPinHash())
        storage.setCredentials(5, SourceCredentials(password = "x"))
        // wipe clears the whole secure store, including the PIN hash and the credentials of every
        // source.
        storage.wipe()
        assertNull(storage.parentalPinHash())
        assertNull(storage.credentials(5))
    }

    @Test
    fun `user preferences, player settings, active ids and search history`() = runBlocking<Unit> {
        val prefs = UserPreferencesRepository(DesktopDataStores(root).preferences)
        prefs.update { it.copy(themeMode = ThemeMode.DARK, oledBlack = true) }
        // setAudioDelay and updatePlayer both write into the player settings. Reading both values
        // shows that the second write kept the first.
        prefs.setAudioDelay(-120)
        prefs.updatePlayer { it.copy(epgGlobalOffsetMinutes = 60) }
        assertEquals(-120 to 60, prefs.playerSettings.first().let { it.audioDelayMs to it.epgGlobalOffsetMinutes })
        assertEquals(ThemeMode.DARK, prefs.preferences.first().themeMode)

        prefs.setActiveProfile(4)
        prefs.setActiveSourceId(9)
        assertEquals(4L to 9L, prefs.activeProfileId.first() to prefs.activeSourceId.first())
        // A negative id clears the active source, which is read back as null.
        prefs.setActiveSourceId(-1)
        assertNull(prefs.activeSourceId.first())

        // Trace: "a" is added first, then "query 1" to "query 11" follow, newest first. The cap of
        // 10 pushes out "a" and "query 1". "QUERY 5" then replaces "query 5" regardless of case
        // and moves to the front, so the list still holds 10 entries.
        prefs.addSearchQuery(" a ")
        (1..11).forEach { prefs.addSearchQuery("query $it") }
        prefs.addSearchQuery("QUERY 5")
        val history = prefs.preferences.first().lastSearchQueries
        assertEquals(10, history.size)
        assertEquals(listOf("QUERY 5", "query 11", "query 10"), history.take(3))
        assertFalse("query 1" in history || "query 5" in history)
        prefs.clearSearchHistory()
        assertTrue(prefs.preferences.first().lastSearchQueries.isEmpty())
    }

    @Test
    fun `parental pin with lock-out that a changed wall clock does not shorten`() = runBlocking<Unit> {
        // wall drives the Clock and elapsed drives the BootClock given to ParentalControl, so the
        // two clocks can be moved apart.
        var wall = 1_000_000_000L
        var elapsed = 50_000L
        val boot = object : BootClock {
            override fun elapsedRealtimeMs() = elapsed
            override fun bootCount() = BootClock.UNKNOWN_BOOT_COUNT
        }
        val control = ParentalControl(DesktopDataStores(root).secure, PinHasher(1_000), Clock { wall }, boot)
        val session = ParentalSession(control)
        // Before any PIN is stored, verify answers NoPinSet instead of Wrong.
        assertEquals(PinCheck.NoPinSet, control.verify("1234"))
        // A PIN containing a non-digit is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { control.setPin("12a4") } }
        assertEquals(PinCheck.Success, control.setPin("1234"))
        assertTrue(session.isPinSet.first())
        // Changing the PIN with a wrong old PIN counts as a failed attempt and leaves four tries.
        assertEquals(PinCheck.Wrong(4), control.setPin("5678", "0000"))
        assertEquals(PinCheck.Success, control.verify("1234"))

        // The correct PIN before this reset the count, so four wrong tries give Wrong(4) down to
        // Wrong(1). The fifth wrong try locks for 30 000 ms, reported in wall time.
        repeat(4) { assertEquals(PinCheck.Wrong(4 - it), control.verify("9999")) }
        assertEquals(PinCheck.LockedOut(untilMs = wall + 30_000), control.verify("9999"))
        // While locked, even the correct PIN gives LockedOut, and the session does not unlock.
        assertEquals(PinCheck.LockedOut(untilMs = wall + 30_000), session.unlock("1234"))
        assertFalse(session.unlocked.value)

        wall += 3_600_000 // the wall clock is moved forward; the lock starts again in full
        // untilMs is again wall + 30 000 because the remaining lock is measured on the elapsed
        // clock, which has not moved.
        assertEquals(PinCheck.LockedOut(untilMs = wall + 30_000), control.verify("1234"))
        // Both clocks pass the 30 s lock. The next wrong PIN reports Wrong(4), so the try count
        // restarted, but the second lockout lasts 60 000 ms, twice the first.
        elapsed += 31_000
        wall += 31_000
        assertEquals(PinCheck.Wrong(4), control.verify("0000"))
        repeat(3) { control.verify("0000") }
        assertEquals(PinCheck.LockedOut(untilMs = wall + 60_000), control.verify("0000"))
        elapsed += 61_000
        wall += 61_000

        assertEquals(PinCheck.Success, session.unlock("1234"))
        assertTrue(session.unlocked.value)
        session.lock()
        assertFalse(session.unlocked.value)
        assertEquals(PinCheck.Success, control.setPin("5678", "1234"))
        // clearPin with the replaced PIN is a wrong attempt; only the current PIN removes it.
        assertEquals(PinCheck.Wrong(4), control.clearPin("1234"))
        assertEquals(PinCheck.Success, control.clearPin("5678"))
        assertFalse(control.isPinSet.first())
    }
}
