package com.elredex.core.data.backup

import com.elredex.core.common.time.Clock
import com.elredex.core.data.source.SourceUrlProtection
import com.elredex.core.database.dao.BackupDao
import com.elredex.core.database.entity.FavoriteEntity
import com.elredex.core.database.entity.ProfileEntity
import com.elredex.core.database.entity.WatchProgressEntity
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.entity.asModel
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.SourceUrlSecrets
import com.elredex.core.datastore.UserPreferences
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.ContentKind
import com.elredex.core.model.Profile
import com.elredex.core.model.ProgressType
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.SourceType
import com.elredex.core.model.WatchProgress
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * As a singleton, the restore hook and rollback flag below are shared by every caller that
 * receives this manager.
 */
@Singleton
class BackupManager @Inject constructor(
    private val dao: BackupDao,
    private val secureStorage: SecureStorage,
    private val preferences: UserPreferencesRepository,
    private val resync: SourceResync,
    private val snapshots: RestoreSnapshotStore,
    private val clock: Clock,
) {

    /**
     * Step run after the Room data has been written during a restore; a no-op by default.
     */
    internal var afterRoomStep: suspend () -> Unit = {}

    // When set, a failed local apply restores the snapshot taken before the restore began.
    internal var rollbackOnFailure: Boolean = true

    /**
     * Serialises the backup payload as JSON and returns it encrypted with [password].
     */
    suspend fun export(password: CharArray): ByteArray = withContext(Dispatchers.Default) {
        // Building, encoding and encryption all run on Dispatchers.Default, off the caller's
        // thread.
        val payload = buildPayload()
        val json = BackupPayload.json.encodeToString(BackupPayload.serializer(), payload)
        // encodeToByteArray yields UTF-8, so decrypted bytes must be read back as UTF-8 JSON.
        BackupCrypto.encrypt(json.encodeToByteArray(), password)
    }


    /** Gathers everything a backup carries into one payload. */
    private suspend fun buildPayload(): BackupPayload {
        val sources = dao.allSources()
        // The export time is taken once the sources are loaded, before anything else is read.
        val nowMs = clock.nowMs()
        // Each source is expanded with its stored config and credentials, one secure-storage read
        // per source.
        val sourceBackups = sources.map { source ->
            val full = secureStorage.fullSource(source.asModel())
            BackupSource(
                ref = source.id,
                config = full,
                credentials = secureStorage.credentials(source.id),
            )
        }
        // Only categories with customizations are exported, so untouched categories add nothing to
        // the payload.
        val categories = dao.customizedCategories().map {
            BackupCategory(
                sourceRef = it.sourceId,
                kind = it.kind.name,
                remoteId = it.remoteId,
                customName = it.customName,
                customSortOrder = it.customSortOrder,
                isHidden = it.isHidden,
                isLocked = it.isLocked,
            )
        }
        // Channel entries carry only the hidden flag; favorite membership and its order travel in
        // the favorites list below.
        val channels = dao.flaggedChannels().map {
            BackupChannel(
                sourceRef = it.sourceId,
                remoteId = it.remoteId,
                isFavorite = false,
                favoriteOrder = 0,
                isHidden = it.isHidden,
            )
        }
        val favorites = dao.allFavorites().map {
            BackupFavorite(sourceRef = it.sourceId, remoteId = it.remoteId, profileId = it.profileId, sortOrder = it.sortOrder)
        }
        val profiles = dao.allProfiles().map { it.asModel() }

        val prefs = preferences.preferences.first()
        val pinHash = secureStorage.parentalPinHash()
        // An all-null triple means nothing is configured, so the backup gets no subtitle entry at
        // all rather than an empty one.
        val openSubtitles = secureStorage.openSubtitlesConfig().let { (key, user, pass) ->
            if (key == null && user == null && pass == null) null else BackupOpenSubtitles(key, user, pass)
        }
        // A backup carries Trakt settings only when a client is stored, and an empty client secret
        // is written as null.
        val trakt = secureStorage.traktClient()?.let { (clientId, clientSecret) ->
            BackupTrakt(
                clientId = clientId,
                clientSecret = clientSecret.takeIf { it.isNotEmpty() },
                tokens = secureStorage.traktTokens(),
            )
        }
        return BackupPayload(
            createdAt = nowMs,
            sources = sourceBackups,
            categories = categories,
            channels = channels,
            favorites = favorites,
            profiles = profiles,
            preferences = prefs,
            secretsIncluded = true,
            parentalPin = pinHash,
            openSubtitles = openSubtitles,
            trakt = trakt,
            watchProgress = exportProgress(),
        )
    }


    /**
     * An entry whose ref lookup returns null is skipped, so the export can hold fewer entries than
     * allProgress().
     */
    private suspend fun exportProgress(): List<BackupWatchProgress> =
        dao.allProgress().mapNotNull { p ->
            val ref = when (p.type) {
                ProgressType.MOVIE -> dao.vodRef(p.itemId)
                ProgressType.EPISODE -> dao.episodeRef(p.itemId)
                ProgressType.LIVE -> dao.channelRef(p.itemId)
                // CATCHUP progress is never exported, because it yields no ref and the entry is
                // dropped.
                ProgressType.CATCHUP -> null
            } ?: return@mapNotNull null
            // The entry stores the source and remote ids taken from the ref, not the local itemId.
            BackupWatchProgress(
                sourceRef = ref.sourceId,
                type = p.type.name,
                remoteId = ref.remoteId,
                seriesRemoteId = ref.seriesRemoteId,
                title = p.title,
                posterUrl = p.posterUrl,
                streamUrl = p.streamUrl,
                positionMs = p.positionMs,
                durationMs = p.durationMs,
                updatedAt = p.updatedAt,
                completed = p.completed,
                profileId = p.profileId,
            )
        }

    /**
     * Decodes [file] with [password] into a [BackupPayload] on the Default dispatcher.
     */
    suspend fun decode(file: ByteArray, password: CharArray): BackupPayload =
        withContext(Dispatchers.Default) { decodeBackup(file, password) }

    private fun decodeBackup(file: ByteArray, password: CharArray): BackupPayload {
        // Decryption failures are not caught here and reach the caller unchanged.
        val json = BackupCrypto.decrypt(file, password).decodeToString()
        // Both parse failures become InvalidFormat, so callers handle one error for unreadable
        // content.
        val payload = try {
            BackupPayload.json.decodeFromString(BackupPayload.serializer(), json)
        } catch (e: SerializationException) {
            throw BackupException.InvalidFormat("Unreadable backup content", e)
        } catch (e: IllegalArgumentException) {
            throw BackupException.InvalidFormat("Unreadable backup content", e)
        }
        // Backups written with a newer schema than SCHEMA are rejected.
        if (payload.schema > BackupPayload.SCHEMA) {
            throw BackupException.UnsupportedVersion(payload.schema)
        }
        return payload
    }

    /**
     * This only counts entries. The favorites count comes from effectiveFavorites(), and the three
     * has-flags are true when the field is non-null.
     */
    fun summarize(payload: BackupPayload) = BackupSummary(
        sources = payload.sources.size,
        profiles = payload.profiles.size,
        categories = payload.categories.size,
        favorites = payload.effectiveFavorites().size,
        progress = payload.watchProgress.size,
        hasParentalPin = payload.parentalPin != null,
        hasOpenSubtitles = payload.openSubtitles != null,
        hasTrakt = payload.trakt != null,
    )

    suspend fun restore(
        payload: BackupPayload,
        resyncSources: Boolean,
    ): BackupSummary {
        // Snapshot the current state so a failed restore can be rolled back.
        val snapshotBytes = BackupPayload.json
            .encodeToString(BackupPayload.serializer(), buildPayload())
            .encodeToByteArray()
        snapshots.save(snapshotBytes)
        // Set before applying, so a restore cut off by process death is seen by recoverIfInterrupted.
        preferences.update { restorePreferences(it) }
        val profiles = normalizedProfiles(payload.profiles)
        val refToNew: Map<Long, Long>
        try {
            refToNew = applyLocal(payload, profiles, restoring = true)
        } catch (t: Throwable) {
            // With rollback off, the saved snapshot stays in place, because it is cleared only
            // after a successful apply.
            if (!rollbackOnFailure) throw t
            // Roll back even if the caller was cancelled, and only re-throw after the rollback ran.
            val wasRolledBack =
                withContext(NonCancellable) { rollback(snapshotBytes, resyncSources) }
            // Cancellation is rethrown unwrapped so callers still see a cancelled coroutine, while
            // other failures report whether the rollback succeeded.
            if (t is CancellationException) throw t
            throw RestoreFailedException(wasRolledBack, t)
        }
        // Runs non-cancellable so a successful apply never leaves the snapshot or the
        // restore-in-progress flag behind.
        withContext(NonCancellable) {
            preferences.update { it.copy(restoreInProgress = false) }
            snapshots.clear()
        }

        // Per-source online step. Failures here never undo the offline restore.
        var failed = 0
        for ((refId, newId) in refToNew) {
            if (resyncSources && !resync.resync(newId)) failed++
            applyFlags(payload, refId, newId)
            applyProgress(payload, refId, newId, loadEpisodes = resyncSources)
        }
        // profiles counts the normalized profiles, not the raw payload list.
        return summarize(payload).copy(
            profiles = profiles.size,
            failedSyncs = failed,
        )
    }

    /**
     * Result-based restore: a failure is reported with its rollback outcome instead of
     * being rethrown. ([recoverIfInterrupted] handles a restore cut off by process death;
     * this handles an in-process failure.)
     */
    suspend fun restoreCatching(payload: BackupPayload, resyncSources: Boolean = true): RestoreOutcome =
        try {
            RestoreOutcome.Success(restore(payload, resyncSources))
        } catch (failure: RestoreFailedException) {
            // With no underlying cause, the exception itself is reported, so Failed always carries
            // a cause.
            RestoreOutcome.Failed(rolledBack = failure.rolledBack, cause = failure.cause ?: failure)
        }

    /**
     * Recovery for an interrupted restore. If the restore-in-progress flag is still set,
     * the saved snapshot, when one exists, is re-applied under [NonCancellable]; the flag
     * and the snapshot are then cleared. Returns whether the snapshot was re-applied.
     */
    suspend fun recoverIfInterrupted(resyncSources: Boolean = true): Boolean {
        val prefs = preferences.preferences.first()
        if (!prefs.restoreInProgress) return false

        val snapshotBytes = snapshots.load()
        // The && short-circuits, so rollback runs only when a snapshot exists; NonCancellable
        // keeps a cancelled caller from stopping it partway.
        val rolledBack = snapshotBytes != null && withContext(NonCancellable) {
            rollback(snapshotBytes, resyncSources)
        }
        // Cleared whether or not a snapshot was found, once the rollback status is decided.
        withContext(NonCancellable) {
            // Runs only after the rollback, so if the process dies earlier the flag stays set and
            // the next call retries.
            preferences.update { it.copy(restoreInProgress = false) }
            snapshots.clear()
        }
        return rolledBack
    }

    /**
     * Writes the rows first, then credentials, URL secrets and preferences. The credentials
     * of the previously stored sources are wiped before the new ones are written.
     *
     * Returns the mapping from backup source refs to the newly assigned source ids.
     */
    private suspend fun applyLocal(
        payload: BackupPayload,
        profiles: List<Profile>,
        restoring: Boolean,
    ): Map<Long, Long> {
        // Generation to be replaced; its credentials are wiped below.
        val oldGeneration = dao.allSources().map { it.id }

        // protect() separates the secret URLs from the stored config.
        val sourceCreds = payload.sources.map {
            // protect() returns a pair: first is the config to store, second the separated secret
            // URLs, or null when there are none. The username stays: Xtream and Jellyfin/Emby log
            // in with it.
            SourceUrlProtection.protect(
                it.config,
            )
        }

        // The returned ids are zipped by position with payload.sources and sourceCreds below, so
        // they must come back in input order.
        val ids = dao.replaceAll(
            sources = sourceCreds.map { it.first.asEntity() },
            profiles = profiles.map { ProfileEntity(it.id, it.name, it.isKids) },
        )

        // Runs only on restore, after the rows exist and before any credential is wiped or
        // written.
        if (restoring) afterRoomStep()

        // Old credentials first: even on an id collision, no stale token survives.
        oldGeneration.forEach { secureStorage.setCredentials(it, null) }

        // Example: refs [7, 9] with ids [12, 13] give {7→12, 9→13}. A duplicate ref keeps only its
        // last id.
        val oldToNew = payload.sources.map { it.ref }.zip(ids).toMap()

        payload.sources.zip(ids).forEach { (s, id) ->
            val creds = when {
                // Merge: assign unchanged. Restore: adapt the credentials to the new source id.
                !restoring -> s.credentials
                s.credentials == null -> null
                else -> s.credentials.forNewSource(s, id)
            }
            // Sources without credentials still write null here.
            secureStorage.setCredentials(id, creds)
        }

        // The URL secrets belong to the new ids; sources without secret URLs are skipped.
        sourceCreds.zip(ids).forEach { (protectedCredentials, id) ->
            val protectedUrls = protectedCredentials.second
            if (protectedUrls != null) {
                secureStorage.setSourceUrls(
                    id,
                    SourceUrlSecrets(protectedUrls.url, protectedUrls.epgUrl),
                )
            }
        }

        if (payload.secretsIncluded) applySecrets(payload)

        // Fall back to profile 1 if the active profile id is not among the restored profiles.
        val activeProfile = payload.preferences.activeProfileId.takeIf { id ->
            profiles.any { it.id == id }
        } ?: Profile.DEFAULT_ID

        // The backed-up preferences are taken wholesale, with the active profile, the active source
        // and the restore flag.
        preferences.update { applyLocalPreferences(payload, activeProfile, restoring, oldToNew, it) }
        return oldToNew
    }


    private suspend fun applySecrets(payload: BackupPayload) {
        secureStorage.setParentalPinHash(payload.parentalPin)
        secureStorage.setOpenSubtitles(
            apiKey = payload.openSubtitles?.apiKey,
            username = payload.openSubtitles?.username,
            password = payload.openSubtitles?.password,
        )
        secureStorage.setTraktClient(
            clientId = payload.trakt?.clientId,
            clientSecret = payload.trakt?.clientSecret,
        )
        // Trakt tokens are only restored when the backup also carries a client id.
        secureStorage.setTraktTokens(if (payload.trakt?.clientId.isNullOrBlank()) null else payload.trakt.tokens)
    }

    private suspend fun rollback(snapshotBytes: ByteArray, resyncSources: Boolean): Boolean {
        return try {
            val snap = BackupPayload.json.decodeFromString(BackupPayload.serializer(), snapshotBytes.decodeToString())
            val newProfiles = normalizedProfiles(snap.profiles)
            // applyLocal maps the snapshot's active source to its new id and clears the restore flag.
            val refToNew = applyLocal(snap, newProfiles, restoring = false)
            snapshots.clear()
            // Flags and progress are reapplied for every profile; the resync runs only when
            // resyncSources is set.
            refToNew.forEach { (ref, newId) ->
                if (resyncSources) resync.resync(newId)
                applyFlags(snap, ref, newId)
                applyProgress(snap, ref, newId, resyncSources)
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including a snapshot that does not decode, is reported as false
            // rather than thrown.
            false
        }
    }


    /**
     * Copies the flags saved under the backup's source ref onto rows now stored under newId;
     * entries for other sources are ignored.
     */
    private suspend fun applyFlags(payload: BackupPayload, ref: Long, newId: Long) {
        payload.categories.filter { it.sourceRef == ref }.forEach { c ->
            val kind = ContentKind.entries.find { it.name == c.kind } ?: return@forEach
            dao.applyCategoryFlags(
                newId, kind, c.remoteId,
                c.customName, c.customSortOrder,
                c.isHidden, c.isLocked,
            )
        }
        payload.channels.filter { it.sourceRef == ref }.forEach { c ->
            dao.applyChannelFlags(newId, c.remoteId, c.isHidden)
        }
        // A favorite is only restored when its profile exists and its channel is found under the new id.
        payload.effectiveFavorites().filter { it.sourceRef == ref }.forEach { f ->
            if (dao.profileCount(f.profileId) == 0) return@forEach
            val channelId = dao.channelId(newId, f.remoteId) ?: return@forEach
            dao.insertFavorite(FavoriteEntity(f.profileId, channelId, f.sortOrder))
        }
    }


    // Watch progress of the backed-up source [ref] is re-keyed by remote id onto
    // the re-added source [newId] rather than inserted raw. Entries whose profile
    // or item isn't present locally are skipped, and a failing entry doesn't stop
    // the others. When [loadEpisodes] is set, a series' episodes are loaded at most
    // once to resolve episode progress that isn't found yet.
    private suspend fun applyProgress(
        payload: BackupPayload,
        ref: Long,
        newId: Long,
        loadEpisodes: Boolean,
    ) {
        val loadedSeries = HashSet<String>()
        for (p in payload.watchProgress) {
            if (p.sourceRef != ref) continue
            try {
                val type = p.progressType ?: continue
                if (type == ProgressType.CATCHUP) continue
                if (dao.profileCount(p.profileId) == 0) continue
                val itemId = when (type) {
                    ProgressType.MOVIE -> dao.vodId(newId, ContentKind.MOVIE, p.remoteId)
                    ProgressType.EPISODE -> {
                        val series = p.seriesRemoteId ?: continue
                        dao.episodeId(newId, p.remoteId, series)
                            ?: if (loadEpisodes && loadedSeries.add(series)) {
                                dao.vodId(newId, ContentKind.SERIES, series)
                                    ?.let { resync.loadEpisodes(it) }
                                dao.episodeId(newId, p.remoteId, series)
                            } else {
                                null
                            }
                    }
                    ProgressType.LIVE -> dao.channelId(newId, p.remoteId)
                    // Never reached, since catch-up entries were skipped above; the branch keeps
                    // the when exhaustive.
                    ProgressType.CATCHUP -> null
                }
                if (itemId == null) continue
                val old = "c0re://source/$ref/"
                val streamUrl = if (p.streamUrl.startsWith(old)) {
                    "c0re://source/$newId/" + p.streamUrl.removePrefix(old)
                } else {
                    p.streamUrl
                }
                // The key is built from the local item id, not the backed-up one.
                dao.insertProgress(
                    WatchProgressEntity(
                        contentKey = WatchProgress.keyFor(type, itemId),
                        type = type,
                        itemId = itemId,
                        title = p.title,
                        posterUrl = p.posterUrl,
                        streamUrl = streamUrl,
                        positionMs = p.positionMs,
                        durationMs = p.durationMs,
                        updatedAt = p.updatedAt,
                        completed = p.completed,
                        profileId = p.profileId,
                    ),
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation stops the restore instead of being swallowed
                // as a skipped entry.
                throw e
            } catch (e: Exception) {
                // Skip this entry and continue with the next one.
            }
        }
    }

    // Drops duplicate and non-positive ids, and makes sure a default profile exists.
    private fun normalizedProfiles(incoming: List<Profile>): List<Profile> {
        // distinctBy runs before the filter, so the first entry per id wins; ids [3, 3, 0] yield a
        // single profile 3, and empty input yields an empty list here.
        val cleaned = incoming.distinctBy { it.id }.filter { it.id > 0L }
        // The generated default goes first, so with no incoming default the result starts with
        // profile 1.
        return if (cleaned.any { it.isDefault }) cleaned
        else listOf(Profile(id = Profile.DEFAULT_ID, name = Profile.DEFAULT_NAME)) + cleaned
    }

    private fun SourceCredentials.forNewSource(source: BackupSource, newId: Long): SourceCredentials =
        when (source.config.type) {
            // Plex keeps its token; its device id is derived from the new id by SourceSessions.deviceId.
            // Only the password carries over; the other credential fields start empty.
            SourceType.JELLYFIN, SourceType.EMBY -> SourceCredentials(password = password)
            else -> this
        }

    /**
     * Only the restore flag changes; every other field is kept.
     */
    private fun restorePreferences(preferences: UserPreferences): UserPreferences = preferences.copy(
        restoreInProgress = true,
    )

    // Takes the backed-up preferences wholesale; the current ones are not used. The active source
    // is mapped through oldToNew; an unmapped one becomes 0.
    private fun applyLocalPreferences(
        payload: BackupPayload,
        active: Long,
        restoring: Boolean,
        oldToNew: Map<Long, Long>,
        current: UserPreferences,
    ): UserPreferences = payload.preferences.copy(
        activeProfileId = active,
        activeSourceId = oldToNew[payload.preferences.activeSourceId] ?: 0L,
        restoreInProgress = restoring,
    )
}
