/*
 * Converts source records between the DAO's entity form and SourceConfig, offering one observable
 * list plus suspend one-shot reads and writes.
 */
package com.elredex.core.database.repository

import com.elredex.core.database.dao.SourceDao
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.entity.asModel
import com.elredex.core.model.SourceConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SourceRepository @Inject constructor(
    private val sourceDao: SourceDao,
) {
    /**
     * Each list the DAO emits is converted element by element, so every emission yields a new
     * model list.
     */
    fun sources(): Flow<List<SourceConfig>> =
        sourceDao.observeAll().map { it.map { e -> e.asModel() } }

    suspend fun enabledSources(): List<SourceConfig> =
        sourceDao.getEnabled().map { it.asModel() }

    suspend fun allOnce(): List<SourceConfig> =
        sourceDao.getAll().map { it.asModel() }

    suspend fun get(id: Long): SourceConfig? = sourceDao.getById(id)?.asModel()

    /**
     * Resets id to 0 before converting, so no id set by the caller reaches insert; returns
     * whatever Long insert yields.
     */
    suspend fun add(source: SourceConfig): Long =
        sourceDao.insert(source.copy(id = 0).asEntity())

    suspend fun update(source: SourceConfig) {
        sourceDao.update(source.asEntity())
    }

    suspend fun delete(id: Long) {
        sourceDao.delete(id)
    }

    suspend fun markSynced(id: Long, timestamp: Long) {
        sourceDao.updateLastSynced(id, timestamp)
    }
}
