// The project's short example: a playlist and a guide from this folder go through the parsers into a
// database file, then the live repository and the search answer from it; `--window` shows the channels in
// a Compose window with the design system.
package com.elredex.core.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.elredex.core.common.id.StableId
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.entity.EpgProgramEntity
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.entity.asImport
import com.elredex.core.database.repository.ActiveProfileIdSource
import com.elredex.core.database.repository.LiveRepository
import com.elredex.core.database.repository.SearchRepository
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.designsystem.component.AmbientBackground
import com.elredex.core.designsystem.component.LiveBadge
import com.elredex.core.designsystem.glass.GlassCard
import com.elredex.core.designsystem.theme.C0reTheme
import com.elredex.core.designsystem.theme.C0reThemeMode
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.parsers.m3u.M3uMapper
import com.elredex.core.parsers.m3u.M3uParser
import com.elredex.core.parsers.xmltv.SportEventClassifier
import com.elredex.core.parsers.xmltv.XmltvParser
import com.elredex.core.parsers.xmltv.XmltvProgramme
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val folder = File(System.getProperty("example.dir", "example"))
    val db = C0reDatabase.open(File(Files.createTempDirectory("c0re").toFile(), C0reDatabase.NAME))
    val channels = runBlocking {
        val sourceId = SourceRepository(db.sourceDao())
            .add(SourceConfig(name = "Beispiel", type = SourceType.M3U, url = File(folder, "sample.m3u").path))
        val epgUrls = File(folder, "sample.m3u").inputStream().use { input ->
            M3uParser().parse(input) { header, entries ->
                val all = entries.toList()
                // One write per table; a category takes the position of its first entry.
                db.categoryDao().upsertImports(
                    all.map { it.kind to it.group }.distinct()
                        .mapIndexed { order, (kind, group) -> M3uMapper.category(sourceId, kind, group, order).asImport(1) },
                )
                val (live, vod) = all.withIndex().partition { it.value.kind == ContentKind.LIVE }
                db.channelDao().upsertImports(live.map { (order, entry) -> M3uMapper.toChannel(sourceId, entry, order).asImport(1) })
                db.vodDao().upsertAll(vod.map { M3uMapper.toVod(sourceId, it.value, addedAt = 0).asEntity(1) })
                header.epgUrls
            }
        }
        val classifier = SportEventClassifier()
        val programmes = File(folder, epgUrls.first()).inputStream().use { input ->
            XmltvParser().parse(input) { items ->
                items.filterIsInstance<XmltvProgramme>().map { p ->
                    val sport = classifier.classify(p)
                    EpgProgramEntity(
                        StableId.of(sourceId, p.channelId, p.startMs), sourceId, p.channelId, p.startMs, p.endMs, p.title,
                        p.subtitle, p.description, p.categories.firstOrNull(), p.iconUrl, p.episodeNum, sport.isSport, sport.isLive, 1,
                    )
                }.toList()
            }
        }
        db.epgDao().upsertAll(programmes)

        val live = LiveRepository(db.categoryDao(), db.channelDao(), db.epgDao(), db.favoriteDao(),
            object : ActiveProfileIdSource { override val activeProfileId = flowOf(1L) })
        val visible = live.visibleChannels().first()
        val now = live.nowPlaying(visible.mapNotNull { it.epgChannelId }, System.currentTimeMillis())
        for (channel in visible) println("${channel.name}: ${now[channel.epgChannelId]?.title ?: "–"}")
        println("Sport: " + live.sportEvents(System.currentTimeMillis(), 3_600_000).first().map { it.program.title })
        println("Suche \"metro\": " + SearchRepository(db.searchDao()).search("metro", 0).movies.map { it.title })
        visible.map { it to now[it.epgChannelId]?.title }
    }
    db.close()
    if ("--window" in args) application {
        Window(onCloseRequest = ::exitApplication, title = "c0re") { ChannelList(channels) }
    }
}

@androidx.compose.runtime.Composable
private fun ChannelList(channels: List<Pair<Channel, String?>>) = C0reTheme(themeMode = C0reThemeMode.DARK) {
    AmbientBackground(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            for ((channel, title) in channels) {
                GlassCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(channel.name, color = C0reTheme.colors.onSurface)
                        LiveBadge()
                    }
                    Text(title ?: "", color = C0reTheme.colors.onSurfaceVariant)
                }
            }
        }
    }
}
