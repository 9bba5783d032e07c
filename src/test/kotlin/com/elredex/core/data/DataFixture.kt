/*
 * Builds the whole data layer for tests on a fresh temporary folder: one database file, the
 * desktop data stores, one HTTP client with the four server clients, and the repositories,
 * importers and resolvers made from them. The fields initialise top to bottom, so each one may use
 * only those above it. Secure storage, the sessions and the source repository are single instances
 * shared by sync, URL resolution and content resolution. Tests register sources through add, drive
 * sync and content, and then call close.
 */
package com.elredex.core.data

import com.elredex.core.common.time.Clock
import com.elredex.core.data.source.SourceSecrets
import com.elredex.core.data.sync.EpgImporter
import com.elredex.core.data.sync.FileLocalContentOpener
import com.elredex.core.data.sync.HttpStreams
import com.elredex.core.data.sync.PlaylistImporter
import com.elredex.core.data.sync.SourceContentResolver
import com.elredex.core.data.sync.SourceSessions
import com.elredex.core.data.sync.SourceSyncRepository
import com.elredex.core.data.sync.StreamUrlResolver
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.DesktopDataStores
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import com.elredex.core.network.di.NetworkModule
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.xtream.XtreamClient
import com.elredex.core.parsers.m3u.M3uParser
import com.elredex.core.parsers.xmltv.SportEventClassifier
import com.elredex.core.parsers.xmltv.XmltvParser
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers

/** The data layer wired as the program wires it, on a fresh data folder; the clock moves 1 ms a reading. */
class DataFixture(val dir: File = Files.createTempDirectory("c0re-data").toFile()) : AutoCloseable {
    val time = AtomicLong(System.currentTimeMillis())
    /**
     * Each reading adds one to the shared counter, so no two readings return the same time. Stored
     * timestamps therefore keep the order of the calls, starting one ms after the fixture was
     * built.
     */
    val clock = Clock { time.incrementAndGet() }
    val db = C0reDatabase.open(File(dir, C0reDatabase.NAME))
    val stores = DesktopDataStores(dir)
    val secure = SecureStorage(stores.secure)
    val prefs = UserPreferencesRepository(stores.preferences)
    /**
     * The four server clients and the stream reader all share this one client.
     */
    val http = NetworkModule.provideOkHttpClient(false)
    private val json = NetworkModule.provideJson()
    val xtream = XtreamClient(http, json, Dispatchers.IO)
    val plex = PlexClient(http, json, Dispatchers.IO)
    val mediaBrowser = MediaBrowserClient(http, json, Dispatchers.IO)
    val stremio = StremioClient(http, json, Dispatchers.IO)
    val sources = SourceRepository(db.sourceDao())
    val sessions = SourceSessions(secure, mediaBrowser)
    val httpStreams = HttpStreams(http)
    val epg = EpgImporter(db, XmltvParser(), SportEventClassifier())
    /**
     * Sync takes the same secure storage, sessions and source repository as the resolvers below,
     * so credentials it lifts during a sync are what url and content resolution read afterwards.
     */
    val sync = SourceSyncRepository(
        FileLocalContentOpener, db, sources, prefs, secure, sessions, httpStreams,
        PlaylistImporter(db, M3uParser()), epg, xtream, plex, mediaBrowser, stremio, clock,
    )
    val urls = StreamUrlResolver(sources, secure, sessions)
    val content = SourceContentResolver(sources, db.vodDao(), sessions, xtream, plex, mediaBrowser, stremio, urls, secure, prefs)

    /** Adds [config] as the program does, its address secrets to secure storage, with its [credentials]. */
    suspend fun add(config: SourceConfig, credentials: SourceCredentials? = null): Long =
        SourceSecrets(sources, secure).add(config).also { id -> credentials?.let { secure.setCredentials(id, it) } }

    override fun close() {
        // The database is closed before its folder is deleted, so no open file is left inside the
        // tree being removed.
        db.close()
        dir.deleteRecursively()
    }
}
