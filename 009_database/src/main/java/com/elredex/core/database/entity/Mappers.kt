package com.elredex.core.database.entity

import com.elredex.core.model.Category
import com.elredex.core.model.Channel
import com.elredex.core.model.EpgProgram
import com.elredex.core.model.Episode
import com.elredex.core.model.OfflineDownload
import com.elredex.core.model.Profile
import com.elredex.core.model.Reminder
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.VodItem
import com.elredex.core.model.WatchProgress

// --- Source ---

fun SourceEntity.asModel() = SourceConfig(
    id = id, name = name, type = type, url = url, username = username,
    epgUrl = epgUrl, userAgent = userAgent, epgOffsetMinutes = epgOffsetMinutes,
    enabled = enabled, sortOrder = sortOrder, lastSyncedAt = lastSyncedAt, createdAt = createdAt,
)

/**
 * The same fields are copied in both directions, so this and SourceEntity.asModel round-trip a
 * source unchanged.
 */
fun SourceConfig.asEntity() = SourceEntity(
    id = id, name = name, type = type, url = url, username = username,
    epgUrl = epgUrl, userAgent = userAgent, epgOffsetMinutes = epgOffsetMinutes,
    enabled = enabled, sortOrder = sortOrder, lastSyncedAt = lastSyncedAt, createdAt = createdAt,
)

// --- Category ---

fun CategoryEntity.asModel() = Category(
    id = id, sourceId = sourceId, remoteId = remoteId, name = name, customName = customName, kind = kind,
    sortOrder = customSortOrder ?: remoteOrder, // custom order, if set, overrides the remote order
    isHidden = isHidden, isLocked = isLocked,
)

/**
 * The model's sortOrder is written back as remoteOrder. customName, customSortOrder and the hidden
 * and locked flags are left out, so an import never carries them.
 */
fun Category.asImport(syncToken: Long) = CategoryImport(
    id = id, sourceId = sourceId, remoteId = remoteId, name = name, kind = kind,
    remoteOrder = sortOrder, lastSeenSync = syncToken,
)

// --- Channel ---

fun ChannelEntity.asModel() = Channel(
    id = id, sourceId = sourceId, categoryId = categoryId, remoteId = remoteId,
    name = name, number = number, logoUrl = logoUrl, streamUrl = streamUrl,
    epgChannelId = epgChannelId, groupTitle = groupTitle, catchupType = catchupType,
    catchupDays = catchupDays, catchupSource = catchupSource, isFavorite = isFavorite,
    isHidden = isHidden, sortOrder = sortOrder,
)

/**
 * isFavorite and isHidden are not part of the import, so a sync cannot carry them. Every other
 * field comes from the model, stamped with syncToken.
 */
fun Channel.asImport(syncToken: Long) = ChannelImport(
    id = id, sourceId = sourceId, categoryId = categoryId, remoteId = remoteId,
    name = name, number = number, logoUrl = logoUrl, streamUrl = streamUrl,
    epgChannelId = epgChannelId, groupTitle = groupTitle, catchupType = catchupType,
    catchupDays = catchupDays, catchupSource = catchupSource, sortOrder = sortOrder,
    lastSeenSync = syncToken,
)

// --- EPG ---

fun EpgProgramEntity.asModel() = EpgProgram(
    id = id, sourceId = sourceId, epgChannelId = epgChannelId, startMs = startMs,
    endMs = endMs, title = title, subtitle = subtitle, description = description,
    category = category, iconUrl = iconUrl, episodeNum = episodeNum,
    isSportEvent = isSportEvent, isLive = isLive,
)

/**
 * The row id comes from the caller, not from the model, and syncToken is recorded as lastSeenSync.
 */
fun EpgProgram.asEntity(id: Long, syncToken: Long) = EpgProgramEntity(
    id = id, sourceId = sourceId, epgChannelId = epgChannelId, startMs = startMs,
    endMs = endMs, title = title, subtitle = subtitle, description = description,
    category = category, iconUrl = iconUrl, episodeNum = episodeNum,
    isSportEvent = isSportEvent, isLive = isLive, lastSeenSync = syncToken,
)

// --- VOD ---

fun VodItemEntity.asModel() = VodItem(
    id = id, sourceId = sourceId, categoryId = categoryId, remoteId = remoteId,
    kind = kind, title = title, plot = plot, posterUrl = posterUrl, backdropUrl = backdropUrl,
    year = year, rating = rating, genre = genre, durationSec = durationSec,
    streamUrl = streamUrl, containerExtension = containerExtension, addedAt = addedAt,
    imdbId = imdbId, tmdbId = tmdbId,
)

/**
 * Stamps the row with the sync that last delivered it in lastSeenSync. All other fields are copied
 * as they are.
 */
fun VodItem.asEntity(syncToken: Long) = VodItemEntity(
    id = id, sourceId = sourceId, categoryId = categoryId, remoteId = remoteId,
    kind = kind, title = title, plot = plot, posterUrl = posterUrl, backdropUrl = backdropUrl,
    year = year, rating = rating, genre = genre, durationSec = durationSec,
    streamUrl = streamUrl, containerExtension = containerExtension, addedAt = addedAt,
    lastSeenSync = syncToken,
    imdbId = imdbId, tmdbId = tmdbId,
)

fun EpisodeEntity.asModel() = Episode(
    id = id, seriesId = seriesId, sourceId = sourceId, remoteId = remoteId,
    season = season, episode = episode, title = title, plot = plot,
    streamUrl = streamUrl, durationSec = durationSec, thumbnailUrl = thumbnailUrl,
    imdbId = imdbId, tmdbId = tmdbId,
)

/**
 * Unlike VOD items, episodes take no sync token, so no lastSeenSync is set here.
 */
fun Episode.asEntity() = EpisodeEntity(
    id = id, seriesId = seriesId, sourceId = sourceId, remoteId = remoteId,
    season = season, episode = episode, title = title, plot = plot,
    streamUrl = streamUrl, durationSec = durationSec, thumbnailUrl = thumbnailUrl,
    imdbId = imdbId, tmdbId = tmdbId,
)

// --- Resume ---

fun WatchProgressEntity.asModel() = WatchProgress(
    contentKey = contentKey, type = type, itemId = itemId, title = title,
    posterUrl = posterUrl, streamUrl = streamUrl, positionMs = positionMs,
    durationMs = durationMs, updatedAt = updatedAt,
)

// --- Profile ---

fun ProfileEntity.asModel() = Profile(id = id, name = name, isKids = isKids)

fun Profile.asEntity() = ProfileEntity(id = id, name = name, isKids = isKids)

/**
 * Without an explicit profileId the row is filed under profile 1, so callers tracking another
 * profile pass its id here.
 */
fun WatchProgress.asEntity(profileId: Long = 1L) = WatchProgressEntity(
    contentKey = contentKey, type = type, itemId = itemId, title = title,
    posterUrl = posterUrl, streamUrl = streamUrl, positionMs = positionMs,
    durationMs = durationMs, updatedAt = updatedAt, isCompleted = isCompleted, profileId = profileId,
)

// --- Reminders ---

fun ReminderEntity.asModel() = Reminder(
    id = id, programId = programId, channelId = channelId, title = title,
    channelName = channelName, startMs = startMs,
)

fun Reminder.asEntity() = ReminderEntity(
    id = id, programId = programId, channelId = channelId, title = title,
    channelName = channelName, startMs = startMs,
)

// --- Downloads ---

fun DownloadEntity.asModel() = OfflineDownload(
    id = id, contentKey = contentKey, title = title, posterUrl = posterUrl,
    uri = uri, state = state, bytesDownloaded = bytesDownloaded,
    totalBytes = totalBytes, createdAt = createdAt,
)

fun OfflineDownload.asEntity() = DownloadEntity(
    id = id, contentKey = contentKey, title = title, posterUrl = posterUrl,
    uri = uri, state = state, bytesDownloaded = bytesDownloaded,
    totalBytes = totalBytes, createdAt = createdAt,
)
