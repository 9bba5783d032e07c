package com.elredex.core.database.util

import androidx.room.RoomDatabase

/**
 * Schreibt Elemente gebatcht; der DB-Zugriff kommt per Lambda, der Writer bleibt von konkreten
 * DAO-Typen unabhängig. Jeder [flush] läuft in EINER Room-WriteTransaction.
 */
class BatchWriter<T>(
    private val database: RoomDatabase,
    private val batchSize: Int = DEFAULT_BATCH_SIZE,
    private val write: suspend (List<T>) -> Unit,
) {
    private val buffer = ArrayList<T>(batchSize)

    /** Anzahl bisher geschriebener Elemente. */
    var written: Int = 0
        private set

    suspend fun add(item: T) {
        buffer += item
        if (buffer.size >= batchSize) flush()
    }

    suspend fun flush() {
        if (buffer.isEmpty()) return
        // Copied and cleared before writing, so a failing write drops this batch rather than
        // resending it, and written only counts items whose transaction committed.
        val snapshot = ArrayList(buffer)
        buffer.clear()
        database.inWriteTransaction { write(snapshot) }
        written += snapshot.size
    }

    companion object {
        const val DEFAULT_BATCH_SIZE = 1000
    }
}
