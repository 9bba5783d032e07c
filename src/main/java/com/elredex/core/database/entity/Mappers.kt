/*
 * Converts between the database entity classes and the core domain models, with one pair of
 * extension functions per type. Reads turn each entity into its model through asModel. Writes go
 * back through asEntity, or through asImport for categories and channels, which build import rows
 * rather than full entities. Category, channel, EPG and VOD writes stamp a caller-supplied
 * syncToken that the models do not carry. Many constructors are called positionally, so the
 * argument order must match the target class's parameter order.
 */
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

// ---- Source ----
fun SourceEntity.asModel(): SourceConfig = SourceConfig(
    id = id, name = name, type = type, url = url, username = username,
    epgUrl = epgUrl, userAgent = userAgent, epgOffsetMinutes = epgOffsetMinutes,
    enabled = enabled, sortOrder = sortOrder, lastSyncedAt = lastSyncedAt, createdAt = createdAt,
)

/**
 * Mirror of SourceEntity.asModel: the same twelve fields are copied back, so a source survives a
 * round trip field for field.
 */
fun SourceConfig.asEntity(): SourceEntity = SourceEntity(
    id = id, name = name, type = type, url = url, username = username, epgUrl = epgUrl,
    userAgent = userAgent, epgOffsetMinutes = epgOffsetMinutes, enabled = enabled,
    sortOrder = sortOrder, lastSyncedAt = lastSyncedAt, createdAt = createdAt,
)

// ---- Category ----
fun CategoryEntity.asModel(): Category = Category(
    id = id, sourceId = sourceId, remoteId = remoteId, name = name, customName = customName,
    kind = kind, sortOrder = customSortOrder ?: remoteOrder,
    isHidden = isHidden, isLocked = isLocked,
)

/**
 * Only the remote-facing fields reach the import row, and customName, isHidden and isLocked are
 * not passed. The sortOrder sent is the model's effective order. A category read with
 * customSortOrder 3 and remoteOrder 10 is imported with 3, while one with customSortOrder null
 * sends 10.
 */
fun Category.asImport(syncToken: Long) = CategoryImport(
    id, sourceId, remoteId, name, kind, sortOrder, syncToken,
)

// ---- Channel ----
fun ChannelEntity.asModel(): Channel = Channel(
    id = id, sourceId = sourceId, categoryId = categoryId, remoteId = remoteId, name = name,
    number = number, logoUrl = logoUrl, streamUrl = streamUrl, epgChannelId = epgChannelId,
    groupTitle = groupTitle, catchupType = catchupType, catchupDays = catchupDays,
    catchupSource = catchupSource, isFavorite = isFavorite, isHidden = isHidden,
    sortOrder = sortOrder, userAgent = userAgent, referrer = referrer,
)

/**
 * Builds the channel's import row with the caller's syncToken. isFavorite and isHidden are not
 * passed, and userAgent and referrer are passed by name after the positional run.
 */
fun Channel.asImport(syncToken: Long) = ChannelImport(
    id, sourceId, categoryId, remoteId, name, number, logoUrl, streamUrl,
    epgChannelId, groupTitle, catchupType, catchupDays, catchupSource, sortOrder, syncToken,
    userAgent = userAgent, referrer = referrer,
)

// ---- EPG ----
fun EpgProgramEntity.asModel(): EpgProgram = EpgProgram(
    id = id, sourceId = sourceId, epgChannelId = epgChannelId, startMs = startMs, endMs = endMs,
    title = title, subtitle = subtitle, description = description, category = category,
    iconUrl = iconUrl, episodeNum = episodeNum, isSportEvent = isSportEvent, isLive = isLive,
)

/**
 * The row id comes from the caller rather than from the model, alongside the syncToken stamped on
 * the row.
 */
fun EpgProgram.asEntity(id: Long, syncToken: Long) = EpgProgramEntity(
    id, sourceId, epgChannelId, startMs, endMs, title, subtitle, description, category,
    iconUrl, episodeNum, isSportEvent, isLive, syncToken,
)

// ---- VOD ----
fun VodItemEntity.asModel(): VodItem = VodItem(
    id = id, sourceId = sourceId, categoryId = categoryId, remoteId = remoteId, kind = kind,
    title = title, plot = plot, posterUrl = posterUrl, backdropUrl = backdropUrl, year = year,
    rating = rating, genre = genre, durationSec = durationSec, streamUrl = streamUrl,
    containerExtension = containerExtension, addedAt = addedAt,
    imdbId = imdbId, tmdbId = tmdbId, userAgent = userAgent, referrer = referrer,
)

/**
 * Positional: syncToken sits between addedAt and imdbId, so adding a VodItemEntity parameter
 * before it would shift every later value.
 */
fun VodItem.asEntity(syncToken: Long) = VodItemEntity(
    id, sourceId, categoryId, remoteId, kind, title, plot, posterUrl, backdropUrl, year, rating,
    genre, durationSec, streamUrl, containerExtension, addedAt, syncToken, imdbId, tmdbId,
    userAgent, referrer,
)

/**
 * Field-for-field copy with no sync token, unlike the VOD item mapping.
 */
fun EpisodeEntity.asModel(): Episode = Episode(
    id = id, seriesId = seriesId, sourceId = sourceId, remoteId = remoteId, season = season,
    episode = episode, title = title, plot = plot, streamUrl = streamUrl,
    durationSec = durationSec, thumbnailUrl = thumbnailUrl, imdbId = imdbId, tmdbId = tmdbId,
)

/**
 * Positional with no syncToken, so the argument order must track EpisodeEntity's constructor.
 */
fun Episode.asEntity() = EpisodeEntity(
    id, seriesId, sourceId, remoteId, season, episode, title, plot, streamUrl,
    durationSec, thumbnailUrl, imdbId, tmdbId,
)

// ---- Watch progress ----
fun WatchProgressEntity.asModel(): WatchProgress = WatchProgress(
    contentKey = contentKey, type = type, itemId = itemId, title = title, posterUrl = posterUrl,
    streamUrl = streamUrl, positionMs = positionMs, durationMs = durationMs, updatedAt = updatedAt,
    isCompleted = completed,
)

fun ProfileEntity.asModel(): Profile = Profile(id = id, name = name, isKids = isKids)
fun Profile.asEntity(): ProfileEntity = ProfileEntity(id = id, name = name, isKids = isKids)

/**
 * The model carries no profile, so the owner is supplied here and defaults to Profile.DEFAULT_ID.
 * The model's isCompleted is stored as completed.
 */
fun WatchProgress.asEntity(profileId: Long = Profile.DEFAULT_ID) = WatchProgressEntity(
    contentKey, type, itemId, title, posterUrl, streamUrl, positionMs, durationMs, updatedAt,
    completed = isCompleted, profileId = profileId,
)

// ---- Reminders ----
fun ReminderEntity.asModel(): Reminder =
    Reminder(id = id, programId = programId, channelId = channelId, title = title, channelName = channelName, startMs = startMs)

fun Reminder.asEntity(): ReminderEntity =
    ReminderEntity(id = id, programId = programId, channelId = channelId, title = title, channelName = channelName, startMs = startMs)

// ---- Downloads ----
fun DownloadEntity.asModel(): OfflineDownload =
    OfflineDownload(id = id, contentKey = contentKey, title = title, posterUrl = posterUrl, uri = uri, state = state, bytesDownloaded = bytesDownloaded, totalBytes = totalBytes, createdAt = createdAt)

/**
 * Copies every field unchanged, including id and both byte counters.
 */
fun OfflineDownload.asEntity(): DownloadEntity =
    DownloadEntity(id = id, contentKey = contentKey, title = title, posterUrl = posterUrl, uri = uri, state = state, bytesDownloaded = bytesDownloaded, totalBytes = totalBytes, createdAt = createdAt)
