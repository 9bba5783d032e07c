package com.elredex.core.database.repository

import com.elredex.core.database.dao.ReminderDao
import com.elredex.core.database.entity.asEntity
import com.elredex.core.database.entity.asModel
import com.elredex.core.model.Reminder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reminders/reservations backed by [ReminderDao].
 */
@Singleton
class ReminderRepository @Inject constructor(
    private val reminderDao: ReminderDao,
) {
    /** Upcoming reminders starting from [fromMs], mapped to models. */
    fun upcoming(fromMs: Long): Flow<List<Reminder>> =
        reminderDao.observeUpcoming(fromMs).map { rows -> rows.map { it.asModel() } }

    /** programIds that have at least one reminder. */
    fun programIdsWithReminder(): Flow<Set<Long>> =
        reminderDao.observeProgramIds().map { it.toSet() }

    /**
     * Converts to an entity first and returns the Long the DAO insert yields.
     */
    suspend fun add(reminder: Reminder): Long = reminderDao.insert(reminder.asEntity())

    /**
     * Returns null when the DAO has no row for [programId]; otherwise the row is mapped to a
     * model.
     */
    suspend fun get(programId: Long): Reminder? = reminderDao.getByProgram(programId)?.asModel()

    suspend fun remove(programId: Long) {
        // Removal is keyed by programId rather than a reminder id, matching the key that [get]
        // looks up.
        reminderDao.deleteByProgram(programId)
    }

    /** Drop reminders older than [beforeMs]. */
    suspend fun prune(beforeMs: Long) {
        reminderDao.deleteOlderThan(beforeMs)
    }
}
