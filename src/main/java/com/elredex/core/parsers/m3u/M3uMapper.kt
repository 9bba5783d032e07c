/*
 * Turns parsed M3U entries into Category, Channel and VodItem entities whose ids come from
 * StableId.of over the source id, a tag and a key. For entries, that key is the stream URL, so
 * re-importing the same URL under the same source yields the same id. Entities take their
 * categoryId from categoryId(), which category() also uses, so they match the category built for
 * the same kind and group.
 */
package com.elredex.core.parsers.m3u

import com.elredex.core.common.id.StableId
import com.elredex.core.model.CatchupType
import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.ContentKind
import com.elredex.core.model.UserAgents
import com.elredex.core.model.VodItem

/**
 * Maps parsed playlist items to domain entities with **STABLE IDs** and uniform category
 * handling. Categories are derived from `group-title` tags; entries without a group fall into
 * a single "ohne Kategorie" bucket.
 */
object M3uMapper {

    /**
     * Serves as both the name and the remote id, so a null group and a literal group of this text
     * share one category id.
     */
    const val UNCATEGORIZED = "Ohne Kategorie"

    /**
     * The kind's name is part of the key, so one group title under LIVE and under a VOD kind gives
     * two different category ids.
     */
    fun categoryId(sourceId: Long, kind: ContentKind, group: String?): Long =
        StableId.of(sourceId, "cat", kind.name, group ?: UNCATEGORIZED)

    fun category(sourceId: Long, kind: ContentKind, group: String?, order: Int): Category =
        Category(
            id = categoryId(sourceId, kind, group),
            sourceId = sourceId,
            name = group ?: UNCATEGORIZED,
            remoteId = group ?: UNCATEGORIZED,
            kind = kind,
            sortOrder = order,
        )

    /** Stable per-source key: the stream URL. */
    fun remoteKey(entry: M3uEntry): String = entry.url

    /**
     * Because remoteKey is the URL, two entries with the same URL in one source get the same
     * channel id.
     */
    fun toChannel(sourceId: Long, entry: M3uEntry, order: Int): Channel {
        val catchupType = parseCatchupType(entry.catchup, entry.timeshift)
        // An explicit catchupDays wins; otherwise timeshift hours round up to days, e.g. 25 gives
        // (25+23)/24 = 2, while timeshift 0 gives 0 days; only without either does a known catchup
        // type give 1.
        val days = entry.catchupDays
            ?: entry.timeshift?.let { (it + 23) / 24 }
            ?: if (catchupType != CatchupType.NONE) 1 else 0
        // epgChannelId falls back from tvgId to tvgName; a missing user agent is sanitized as an
        // empty string.
        return Channel(
            id = StableId.of(sourceId, "live", remoteKey(entry)),
            sourceId = sourceId,
            categoryId = categoryId(sourceId, ContentKind.LIVE, entry.group),
            remoteId = remoteKey(entry),
            number = entry.channelNumber,
            name = entry.title,
            logoUrl = entry.tvgLogo,
            epgChannelId = entry.tvgId ?: entry.tvgName,
            streamUrl = entry.url,
            groupTitle = entry.group,
            catchupType = catchupType,
            catchupDays = days,
            catchupSource = entry.catchupSource,
            sortOrder = order,
            userAgent = UserAgents.sanitize(entry.userAgent ?: ""),
            referrer = entry.referrer?.sanitizeOrNull(),
        )
    }

    /** Getrimmter Header-Wert, oder null bei leerem Wert oder Steuerzeichen. */
    private fun String.sanitizeOrNull(): String? =
        trim().takeIf { it.isNotEmpty() && it.none(Char::isISOControl) }

    /**
     * The kind's name is the id tag, so one URL as two kinds gives two ids; "…/film.mkv?t=1"
     * yields extension "mkv", a name without a dot yields null, and non-positive durations become
     * null.
     */
    fun toVod(sourceId: Long, entry: M3uEntry, addedAt: Long): VodItem = VodItem(
        id = StableId.of(sourceId, entry.kind.name, remoteKey(entry)),
        sourceId = sourceId,
        categoryId = categoryId(sourceId, entry.kind, entry.group),
        remoteId = remoteKey(entry),
        kind = entry.kind,
        title = entry.title,
        posterUrl = entry.tvgLogo,
        durationSec = entry.duration.takeIf { it > 0 },
        genre = entry.group,
        streamUrl = entry.url,
        containerExtension = entry.url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").ifEmpty { null },
        addedAt = addedAt,
        userAgent = UserAgents.sanitize(entry.userAgent ?: ""),
        referrer = entry.referrer?.sanitizeOrNull(),
    )

    /** `catchup`-Tag → [CatchupType]; ohne Tag gilt ein positiver `timeshift` (Stunden) als shift. */
    fun parseCatchupType(raw: String?, timeshift: Int? = null): CatchupType = when (raw?.trim()?.lowercase()) {
        "default" -> CatchupType.DEFAULT
        "append" -> CatchupType.APPEND
        "shift", "timeshift" -> CatchupType.SHIFT
        "flussonic", "flussonic-ts", "flussonic-hls", "fs" -> CatchupType.FLUSSONIC
        "xtream", "xc" -> CatchupType.XTREAM
        // A positive timeshift counts only when the tag is missing or blank; an unknown tag stays
        // NONE.
        null, "" -> if ((timeshift ?: 0) > 0) CatchupType.SHIFT else CatchupType.NONE
        else -> CatchupType.NONE
    }
}
