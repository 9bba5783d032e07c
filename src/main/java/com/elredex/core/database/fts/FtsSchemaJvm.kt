package com.elredex.core.database.fts

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

// JVM-only half of FtsSchema: applies the FTS objects + triggers and rebuilds the indexes
// from existing rows. Each statement is executed on its own, since the trigger bodies
// contain `;` inside BEGIN ... END.
fun FtsSchema.install(connection: SQLiteConnection): FtsSchema.Mode {
    // Only FTS5 is installed, and the returned mode names it.
    for (t in ALL) {
        statementsFor(t, FtsSchema.Mode.FTS5).forEach { connection.execSQL(it) }
    }
    return FtsSchema.Mode.FTS5
}

fun FtsSchema.rebuild(connection: SQLiteConnection) {
    for (t in ALL) {
        // The triggers only track later writes, so 'rebuild' reads every existing content row back
        // into the index.
        connection.execSQL("INSERT INTO ${t.name}(${t.name}) VALUES('rebuild')")
    }
}
