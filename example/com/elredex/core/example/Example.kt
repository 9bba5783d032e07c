// The project's short example: the caller's part of the program. It wires the data layer as the program does, adds
// the source named on the command line, syncs it and prints the sync's report, the library and a search answer;
// `--window` shows the same in a Compose window styled by the design system.
//
// Arguments: [TYPE ADDRESS [USER] [PASSWORD]] [--window], TYPE one of m3u, xtream, plex, jellyfin, emby, stremio
// (Plex takes its token in USER's place); without them, m3u example/sample.m3u.
package com.elredex.core.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.DesktopStrings
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.elredex.core.common.time.Clock
import com.elredex.core.data.R
import com.elredex.core.data.source.SourceSecrets
import com.elredex.core.data.sync.EpgImporter
import com.elredex.core.data.sync.FileLocalContentOpener
import com.elredex.core.data.sync.HttpStreams
import com.elredex.core.data.sync.PlaylistImporter
import com.elredex.core.data.sync.SourceSessions
import com.elredex.core.data.sync.SourceSyncRepository
import com.elredex.core.data.sync.SyncStatus
import com.elredex.core.data.sync.SyncWarning
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.entity.asModel
import com.elredex.core.database.repository.ActiveProfileIdSource
import com.elredex.core.database.repository.LiveRepository
import com.elredex.core.database.repository.SearchRepository
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.DesktopDataStores
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.designsystem.component.AmbientBackground
import com.elredex.core.designsystem.component.GlassNavItem
import com.elredex.core.designsystem.component.GlassNavRail
import com.elredex.core.designsystem.component.LiveBadge
import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.icons.C0reIcons
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.C0reThemeMode
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.SourceType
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

/** What the window shows: each channel with its programme now, and the titles. */
private class Library(val channels: List<Pair<String, String?>>, val titles: List<String>)

/**
 * "--window" may stand anywhere: it is dropped before the positional words are read, and the
 * window check at the end reads the unfiltered args.
 */
fun main(args: Array<String>) {
    val words = args.filter { it != "--window" }
    /**
     * The word is upper-cased before valueOf, so "plex" and "PLEX" both work. A word that names no
     * SourceType makes valueOf throw before anything is created. Without arguments the type is
     * M3U.
     */
    val type = SourceType.valueOf(words.getOrElse(0) { "m3u" }.uppercase())
    val address = words.getOrElse(1) { "example/sample.m3u" }
    /**
     * Plex has no user name: "plex HOST TOKEN" gives user null and password TOKEN, and the token
     * is later stored as an access token. "xtream HOST alice secret" gives alice and secret; any
     * missing word stays null.
     */
    val (user, password) = if (type == SourceType.PLEX) null to words.getOrNull(2) else words.getOrNull(2) to words.getOrNull(3)

    /**
     * The database and the data stores live in a fresh temporary directory, so every run starts
     * empty and leaves nothing behind once the directory is removed.
     */
    val dir = Files.createTempDirectory("c0re").toFile()
    val db = C0reDatabase.open(File(dir, C0reDatabase.NAME))
    val stores = DesktopDataStores(dir)
    val secure = SecureStorage(stores.secure)
    val preferences = UserPreferencesRepository(stores.preferences)
    val http = NetworkModule.provideOkHttpClient(false)
    val json = NetworkModule.provideJson()
    /**
     * A single MediaBrowserClient is shared by SourceSessions, which performs logins with it, and
     * by the sync repository.
     */
    val mediaBrowser = MediaBrowserClient(http, json, Dispatchers.IO)
    val sources = SourceRepository(db.sourceDao())
    val sync = SourceSyncRepository(
        FileLocalContentOpener, db, sources, preferences, secure, SourceSessions(secure, mediaBrowser), HttpStreams(http),
        PlaylistImporter(db, M3uParser()), EpgImporter(db, XmltvParser(), SportEventClassifier()),
        XtreamClient(http, json, Dispatchers.IO), PlexClient(http, json, Dispatchers.IO), mediaBrowser,
        StremioClient(http, json, Dispatchers.IO), Clock.system,
    )

    /**
     * Sync and readout block the main thread. The result is a Library snapshot or null, and that
     * snapshot is the only thing that outlives the database.
     */
    val library = runBlocking {
        // add returns the new source's id, which keys both the stored credentials and the sync
        // below.
        val id = SourceSecrets(sources, secure).add(SourceConfig(name = type.name, type = type, url = address, username = user))
        if (password != null) {
            // The password is stored only when one was given. For Plex it goes in as accessToken,
            // where SourceSessions.plex reads it; for other types it goes in as password, where
            // xtream and mediaBrowser read it.
            secure.setCredentials(id, if (type == SourceType.PLEX) SourceCredentials(accessToken = password) else SourceCredentials(password = password))
        }
        // sync suspends until it is done, and the outcome is then read from status rather than
        // from a return value.
        sync.sync(id)
        // Only Failed and Finished are handled; any other status leaves library null, so no window
        // opens.
        when (val status = sync.status.value) {
            is SyncStatus.Failed -> null.also {
                // The detail is added in parentheses only when the failure kind says it is used;
                // otherwise only the message text is printed.
                println("Sync failed: " + text(status.kind.messageRes()) + (status.detail?.takeIf { status.kind.usesDetail }?.let { " ($it)" } ?: ""))
            }
            is SyncStatus.Finished -> with(status.report) {
                println("Synced: $channels channels, $movies movies, $series series, $programs programmes, $categories categories")
                warnings.forEach { println("Warning: " + text(it)) }
                // The Library that show returns becomes the block's value and so the window's
                // content.
                show(db)
            }
            else -> null
        }
    }
    /**
     * The database is closed before its directory is deleted; the window only reads the in-memory
     * Library.
     */
    db.close()
    dir.deleteRecursively()
    /**
     * application blocks until the window is closed, and exitApplication ends it.
     */
    if (library != null && "--window" in args) application {
        Window(onCloseRequest = ::exitApplication, title = "c0re") { LibraryWindow(library) }
    }
}

/** Prints the categories, the channels with what runs now, the titles and a search for the first title's first word. */
private suspend fun show(db: C0reDatabase): Library {
    // Every kind is listed. first() takes the flow's current list with hidden categories excluded,
    // and a kind with no categories prints nothing.
    for (kind in ContentKind.entries) {
        val names = db.categoryDao().observeByKind(kind, includeHidden = false).first().map { it.name }
        if (names.isNotEmpty()) println("Categories ($kind): " + names.joinToString())
    }
    val live = LiveRepository(db.categoryDao(), db.channelDao(), db.epgDao(), db.favoriteDao(),
        object : ActiveProfileIdSource { override val activeProfileId = flowOf(1L) })
    val channels = live.visibleChannels().first()
    // Only channels with an EPG id are asked about, and the answer is keyed by that id. A channel
    // without an id, or with nothing running now, gets a null title and prints "–".
    val now = live.nowPlaying(channels.mapNotNull { it.epgChannelId }, System.currentTimeMillis())
    val shown = channels.map { it.name to now[it.epgChannelId]?.title }
    for ((name, title) in shown) println("$name: ${title ?: "–"}")
    // Takes at most 50 movies and then 50 series, the first page of each, so movies come first in
    // titles.
    val titles = listOf(ContentKind.MOVIE, ContentKind.SERIES).flatMap { kind -> db.vodDao().getPage(kind, 50, 0).map { it.asModel().title } }
    println("Titles: " + titles.joinToString())
    // The search word is the first title up to its first space, or the whole title if it has none:
    // "Big Fish" searches "Big". Without titles there is no search.
    titles.firstOrNull()?.substringBefore(' ')?.let { word ->
        val found = SearchRepository(db.searchDao()).search(word, System.currentTimeMillis())
        println("Search \"$word\": " + (found.channels + found.movies + found.series).map { it.title })
    }
    return Library(shown, titles)
}

/** The data module's English text: the data ids are resolved through the data module's own R. */
private fun text(id: Int, vararg args: Any) = DesktopStrings.get(id, *args, names = R.names, dir = R.RESOURCE_DIR)

/**
 * Area and failure are first turned into text and handed to formatArgs, which builds the warning's
 * arguments. A warning with a plural quantity uses the quantity form of its message; any other
 * uses the plain form.
 */
private fun text(warning: SyncWarning): String {
    val args = warning.formatArgs(warning.areaRes()?.let { text(it) }, warning.failure?.let { text(it.messageRes()) })
    return warning.pluralQuantity()?.let { DesktopStrings.plural(warning.messageRes(), it, *args, names = R.names, dir = R.RESOURCE_DIR) }
        ?: text(warning.messageRes(), *args)
}

@androidx.compose.runtime.Composable
private fun LibraryWindow(library: Library) = C0reTheme(themeMode = C0reThemeMode.DARK) {
    // remember keeps the selected rail index across recompositions; 0 shows the channels and any
    // other index shows the titles.
    var page by remember { mutableIntStateOf(0) }
    AmbientBackground(Modifier.fillMaxSize()) {
        Row {
            // The rail reports the index of the tapped item, and that index becomes page.
            GlassNavRail(listOf(GlassNavItem("Channels", C0reIcons.liveTv), GlassNavItem("Titles", C0reIcons.movie)), page, { page = it })
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each channel card shows the name with a live badge, and below it the current
                // programme or an empty line.
                if (page == 0) for ((name, title) in library.channels) GlassCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(name, color = C0reTheme.colors.onSurface)
                        LiveBadge()
                    }
                    Text(title ?: "", color = C0reTheme.colors.onSurfaceVariant)
                } else for (title in library.titles) GlassCard { Text(title, color = C0reTheme.colors.onSurface) }
            }
        }
    }
}
