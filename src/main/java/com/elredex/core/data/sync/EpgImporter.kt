package com.elredex.core.data.sync

import com.elredex.core.common.id.StableId
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.entity.EpgProgramEntity
import com.elredex.core.database.util.BatchWriter
import com.elredex.core.parsers.io.StreamSupport
import com.elredex.core.parsers.xmltv.SportEventClassifier
import com.elredex.core.parsers.xmltv.XmltvParseStats
import com.elredex.core.parsers.xmltv.XmltvParser
import com.elredex.core.parsers.xmltv.XmltvProgramme

import java.io.InputStream

import javax.inject.Inject

/**
 * Streams an XMLTV EPG feed item by item through [XmltvParser.items] and writes
 * the programmes in batches via [BatchWriter].
 *
 * The import is upsert-based: rows are keyed by a stable id built from source,
 * channel and start time, so repeat syncs overwrite rather than duplicate.
 *
 * Channel-id matching is case-insensitive against the provided known set;
 * programmes for unknown channels are dropped. Matched programmes take the
 * known id's original spelling. Sport classification runs once per row here.
 */
class EpgImporter @Inject constructor(
    private val database: C0reDatabase,
    private val parser: XmltvParser,
    private val classifier: SportEventClassifier,
) {
    /**
     * @param input raw or gzipped XMLTV stream; it is closed when parsing ends.
     * @param knownChannelIds channel ids to keep. When empty, all programmes are kept.
     * @param syncToken the sync session id, carried through to the rows.
     * @return number of programme rows written.
     */
    suspend fun import(
        sourceId: Long,
        input: InputStream,
        knownChannelIds: Set<String>,
        syncToken: Long,
        offsetMinutes: Int,
        stats: XmltvParseStats? = null,
        onProgress: (Int) -> Unit = {},
    ): Int {
        val dao = database.epgDao()
        // Sink that upserts each flushed chunk.
        val writer = BatchWriter<EpgProgramEntity>(database) { rows -> dao.upsertAll(rows) }

        // If two known ids differ only by case, associateBy keeps the last one as the canonical
        // spelling.
        val known = knownChannelIds.mapTo(HashSet()) { it.lowercase() }
        // Original channel id per lowercased key, so programmes attach to the known id's exact spelling.
        val canonicalCase = knownChannelIds.associateBy { it.lowercase() }

        StreamSupport.maybeGunzip(input).use { stream ->
            // Descriptions are capped at MAX_DESCRIPTION_LENGTH characters.
            for (item in parser.items(stream, offsetMinutes, MAX_DESCRIPTION_LENGTH, stats)) {
                if (item !is XmltvProgramme) continue
                val ckey = item.channelId.lowercase()
                // An empty known set disables filtering entirely.
                if (known.isNotEmpty() && ckey !in known) continue
                // Falls back to the feed's spelling only when the known set is empty, since any id
                // that passed the filter has an entry in canonicalCase.
                val channelId = canonicalCase[ckey] ?: item.channelId

                writer.add(toEntity(sourceId, channelId, item, syncToken))
                // The > 0 check stops a zero count from reporting, since 0 % MILESTONE is 0. A
                // count that skips past a multiple of MILESTONE reports nothing.
                if (writer.written % MILESTONE == 0 && writer.written > 0) onProgress(writer.written)
            }
        }
        // Writes rows still buffered after the last item. If parsing throws, this line is never
        // reached.
        writer.flush()

        return writer.written
    }

    private fun toEntity(
        sourceId: Long,
        channelId: String,
        p: XmltvProgramme,
        syncToken: Long,
    ): EpgProgramEntity {
        // Runs once per written row, after channel filtering.
        val flags = classifier.classify(p)
        // Programmes sharing source, channel and start time get the same id, so the later one
        // overwrites the earlier. Differently cased feed ids for one known channel also share ids.
        return EpgProgramEntity(
            id = StableId.of(sourceId, channelId, p.startMs),
            sourceId = sourceId,
            epgChannelId = channelId,
            startMs = p.startMs,
            endMs = p.endMs,
            title = p.title,
            subtitle = p.subtitle,
            description = p.description,
            category = p.categories.firstOrNull(),
            iconUrl = p.iconUrl,
            episodeNum = p.episodeNum,
            isSportEvent = flags.isSport,
            isLive = flags.isLive,
            syncToken = syncToken,
        )
    }

    private companion object {
        /** Report progress every this many written programme rows. */
        const val MILESTONE = 5_000

        const val MAX_DESCRIPTION_LENGTH = 2000
    }
}
