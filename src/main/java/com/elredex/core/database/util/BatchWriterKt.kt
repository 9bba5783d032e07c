@file:JvmName("BatchWriterKt")

package com.elredex.core.database.util

import androidx.room.RoomDatabase

/** Schreibt eine Element-Sequence in Batches; gibt die Gesamtzahl geschriebener Elemente zurück. */
suspend fun <T> RoomDatabase.writeInBatches(
    items: Sequence<T>,
    batchSize: Int = BatchWriter.DEFAULT_BATCH_SIZE,
    write: suspend (List<T>) -> Unit,
): Int {
    val writer = BatchWriter(this, batchSize, write)
    items.forEach { writer.add(it) }
    // Writes the remainder: 2500 items at size 1000 give two full batches, then 500 here.
    writer.flush()
    return writer.written
}
