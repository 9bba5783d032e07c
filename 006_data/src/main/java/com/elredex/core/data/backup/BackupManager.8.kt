package com.elredex.core.data.backup

import com.elredex.core.database.dao.BackupDao
import com.elredex.core.database.entity.FavoriteEntity
import com.elredex.core.model.ContentKind
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BackupManager @Inject constructor(
    private val dao: BackupDao,
) {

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
}
