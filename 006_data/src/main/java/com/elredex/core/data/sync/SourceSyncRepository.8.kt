package com.elredex.core.data.sync

import com.elredex.core.common.time.Clock
import com.elredex.core.database.C0reDatabase
import com.elredex.core.database.entity.VodItemEntity
import com.elredex.core.database.entity.asImport
import com.elredex.core.database.util.BatchWriter
import com.elredex.core.datastore.UserPreferencesRepository
import com.elredex.core.model.Category
import com.elredex.core.model.ContentKind
import java.io.InputStream
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
public class SourceSyncRepository @Inject constructor(
    private val database: C0reDatabase,
    private val preferences: UserPreferencesRepository,
    private val clock: Clock,
    private val localContent: LocalContentOpener,
) {
    public suspend fun cleanupEpg() {
        // Clamped so a stored value outside 1..14 still keeps between one and fourteen days of
        // guide data.
        val keepDays = preferences.preferences.first().epgDaysToKeep.coerceIn(1, 14)
        // The Long literals keep the product in Long, so 14 days gives 1,209,600,000 ms and 7 days
        // gives 604,800,000 ms.
        val cutoff = clock.nowMs() - keepDays * 24L * 60L * 60L * 1_000L
        database.epgDao().deleteEndedBefore(cutoff)
    }

    private suspend fun upsertCategories(categories: List<Category>, syncToken: Long) {
        // At most 1000 categories per call, so 2500 take three calls.
        for (chunk in categories.chunked(1000)) {
            database.categoryDao().upsertImports(chunk.map { it.asImport(syncToken) })
        }
    }

    // A kind with nothing imported is kept only if no rows are stored for it yet;
    // otherwise its stored rows stay and a warning is recorded.
    private suspend fun keepIfEmpty(
        sourceId: Long,
        rawKinds: Collection<ContentKind>,
        importedCount: (ContentKind) -> Int,
        warnings: MutableList<SyncWarning>,
    ): List<ContentKind> = rawKinds.mapNotNull { kind ->
        if (importedCount(kind) > 0) return@mapNotNull kind
        // Live is counted in channels, other kinds in VOD items.
        val existingCount = if (kind == ContentKind.LIVE) {
            database.channelDao().countBySource(sourceId)
        } else {
            database.vodDao().countBySourceAndKind(sourceId, kind)
        }
        val keep = existingCount == 0
        if (!keep) {
            warnings += SyncWarning(SyncWarningCode.EMPTY_RESPONSE_KEPT)
        }
        kind.takeIf { keep }
    }

    private suspend fun removeStale(
        sourceId: Long,
        syncToken: Long,
        rawKinds: Collection<ContentKind>,
    ) {
        // Channels belong only to LIVE, so they are cleared just for that kind, while VOD rows are
        // cleared for every other kind passed; categories are cleared for all of them.
        if (ContentKind.LIVE in rawKinds) {
            database.channelDao().deleteStale(sourceId, syncToken)
        }
        rawKinds.forEach { kind ->
            database.categoryDao().deleteStale(sourceId, kind, syncToken)
            if (kind != ContentKind.LIVE) {
                database.vodDao().deleteStale(sourceId, kind, syncToken)
            }
        }
    }

    private fun vodWriter(): BatchWriter<VodItemEntity> = BatchWriter(
        scope = database,
        write = { items -> database.vodDao().upsertAll(items) },
    )

    private fun openLocal(url: String): InputStream = localContent.open(url)
}
