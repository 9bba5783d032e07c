package com.elredex.core.parsers.m3u

import com.elredex.core.common.id.StableId
import com.elredex.core.model.CatchupType
import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.VodItem

/**
 * Maps parsed playlist items to domain entities with **STABLE IDs** and uniform category
 * handling. Categories are derived from `group-title` tags; entries without a group fall into
 * a single "ohne Kategorie" bucket.
 */
object M3uMapper {

    /**
     * This text is hashed into category IDs, so changing it changes the ID of every uncategorised
     * category.
     */
    const val UNCATEGORIZED = "Ohne Kategorie"

    /**
     * A null group and a literal "Ohne Kategorie" group share one ID. The kind keeps equal group
     * names apart across live and VOD.
     */
    fun categoryId(sourceId: Long, kind: ContentKind, group: String?): Long =
        StableId.of(sourceId, "cat", kind.name, group ?: UNCATEGORIZED)

    fun category(sourceId: Long, kind: ContentKind, group: String?, order: Int): Category =
        Category(
            id = categoryId(sourceId, kind, group),
            sourceId = sourceId,
            kind = kind,
            name = group ?: UNCATEGORIZED,
            sourceCategoryKey = group ?: UNCATEGORIZED,
            sortOrder = order,
        )

    /** Stable per-source key: the stream URL. */
    fun remoteKey(entry: M3uEntry): String = entry.url

    fun toChannel(sourceId: Long, entry: M3uEntry, order: Int): Channel {
        val catchup = parseCatchupType(entry.catchup, entry.timeshiftHours)
        // Resolve catch-up depth in order: explicit catchup-days → timeshift hours rounded up
        // to days → 1 if catch-up is on → 0 (no history).
        val days = entry.catchupDays
            ?: entry.timeshiftHours?.let { (it + 23) / 24 }
            ?: if (catchup != CatchupType.NONE) 1 else 0
        // Entries with the same URL in one source get the same channel ID. A timeshift of 36 hours
        // gives (36+23)/24 = 2 days.
        return Channel(
            id = StableId.of(sourceId, "live", remoteKey(entry)),
            sourceId = sourceId,
            categoryId = categoryId(sourceId, ContentKind.LIVE, entry.groupTitle),
            remoteKey = remoteKey(entry),
            title = entry.title,
            channelNumber = entry.channelNumber,
            logoUrl = entry.tvgLogo,
            streamUrl = entry.url,
            epgChannelKey = entry.tvgId ?: entry.tvgName,
            groupTitle = entry.groupTitle,
            catchupType = catchup,
            catchupDays = days,
            catchupSource = entry.catchupSource,
            sortOrder = order,
        )
    }

    /**
     * The kind is part of the ID, so one URL yields distinct movie and series items. For
     * "…/a.mkv?t=1" the extension is "mkv". A duration of zero or less becomes null.
     */
    fun toVod(sourceId: Long, entry: M3uEntry, addedAt: Long): VodItem = VodItem(
        id = StableId.of(sourceId, entry.kind.name, remoteKey(entry)),
        sourceId = sourceId,
        categoryId = categoryId(sourceId, entry.kind, entry.groupTitle),
        remoteKey = remoteKey(entry),
        kind = entry.kind,
        title = entry.title,
        posterUrl = entry.tvgLogo,
        groupTitle = entry.groupTitle,
        durationSec = entry.durationSec.takeIf { it > 0 },
        streamUrl = entry.url,
        containerExt = entry.url.substringBefore('?').substringAfterLast('.', "").ifEmpty { null },
        addedAt = addedAt,
    )

    fun parseCatchupType(raw: String?, timeshift: Int? = null): CatchupType = when (raw?.trim()?.lowercase()) {
        "default" -> CatchupType.DEFAULT
        "xc", "xtream" -> CatchupType.XTREAM
        "shift", "timeshift" -> CatchupType.SHIFT
        "append" -> CatchupType.APPEND
        "flussonic", "fs", "flussonic-ts", "flussonic-hls" -> CatchupType.FLUSSONIC
        // A missing or blank catch-up tag with a positive timeshift becomes SHIFT, but an
        // unrecognised non-empty value stays NONE even with timeshift.
        null, "" -> if (timeshift != null && timeshift > 0) CatchupType.SHIFT else CatchupType.NONE
        else -> CatchupType.NONE
    }
}
