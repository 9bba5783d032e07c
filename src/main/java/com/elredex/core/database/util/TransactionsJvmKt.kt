@file:JvmName("TransactionsJvmKt")

package com.elredex.core.database.util

import androidx.room.RoomDatabase
import androidx.room.immediateTransaction
import androidx.room.useWriterConnection

/** Führt [block] in einer sofortigen Transaktion auf der Writer-Verbindung aus. */
suspend fun <R> RoomDatabase.inWriteTransaction(block: suspend () -> R): R =
    useWriterConnection { it.immediateTransaction { block() } }
