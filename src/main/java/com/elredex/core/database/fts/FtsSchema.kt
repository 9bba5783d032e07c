/*
 * Builds the SQL for three full-text-search tables over external content tables, plus triggers
 * that copy inserts, deletes and edits of the indexed columns into each index. statementsFor
 * returns the virtual table first and its triggers after it, so callers must run the list in
 * order. Each content table must have an integer id, which becomes the index rowid or docid.
 */
package com.elredex.core.database.fts

// Single source of truth for the FTS virtual tables and the triggers that keep them in
// sync with their external-content tables, in FTS5 and FTS4 flavours.
object FtsSchema {
    /**
     * name is the virtual table, content the source table; every listed column must exist in that
     * source table under the same name.
     */
    data class FtsTable(val name: String, val content: String, val columns: List<String>)

    enum class Mode { FTS5, FTS4 }

    val CHANNELS = FtsTable("channel_fts", "channels", listOf("name", "groupTitle"))
    val VOD = FtsTable("vod_fts", "vod_items", listOf("title", "genre"))
    val PROGRAMS = FtsTable("epg_program_fts", "epg_programs", listOf("title", "subtitle"))
    /**
     * A table reaches the database only through this list, since install and rebuild iterate ALL.
     */
    val ALL = listOf(CHANNELS, PROGRAMS, VOD)

    /**
     * For CHANNELS in FTS5 this yields channel_fts plus triggers channel_fts_ai, channel_fts_ad
     * and channel_fts_au.
     */
    fun statementsFor(table: FtsTable, mode: Mode): List<String> {
        val cols = table.columns.joinToString(", ")
        val newCols = table.columns.joinToString(", ") { "new.$it" }
        val oldCols = table.columns.joinToString(", ") { "old.$it" }
        // Used in UPDATE OF, so edits to unindexed columns fire no trigger.
        val watched = table.columns.joinToString(", ")
        val t = table.name
        val c = table.content
        return when (mode) {
            // An FTS5 external-content index cannot read a removed row, so deletes pass the old
            // values through the 'delete' command column named after the table.
            Mode.FTS5 -> listOf(
                "CREATE VIRTUAL TABLE IF NOT EXISTS $t USING fts5($cols, " +
                    "content='$c', content_rowid='id', " +
                    "tokenize='unicode61 remove_diacritics 1')",
                "CREATE TRIGGER IF NOT EXISTS ${t}_ai AFTER INSERT ON $c BEGIN " +
                    "INSERT INTO $t(rowid, $cols) VALUES (new.id, $newCols); END",
                "CREATE TRIGGER IF NOT EXISTS ${t}_ad AFTER DELETE ON $c BEGIN " +
                    "INSERT INTO $t($t, rowid, $cols) VALUES ('delete', old.id, $oldCols); END",
                "CREATE TRIGGER IF NOT EXISTS ${t}_au AFTER UPDATE OF $watched ON $c BEGIN " +
                    "INSERT INTO $t($t, rowid, $cols) VALUES ('delete', old.id, $oldCols); " +
                    "INSERT INTO $t(rowid, $cols) VALUES (new.id, $newCols); END",
            )
            // FTS4 drops entries by docid before the content row changes, then reinserts after it.
            Mode.FTS4 -> listOf(
                "CREATE VIRTUAL TABLE IF NOT EXISTS $t USING fts4(content='$c', $cols, " +
                    "tokenize=unicode61 \"remove_diacritics=1\")",
                "CREATE TRIGGER IF NOT EXISTS ${t}_bd BEFORE DELETE ON $c BEGIN " +
                    "DELETE FROM $t WHERE docid = old.id; END",
                "CREATE TRIGGER IF NOT EXISTS ${t}_bu BEFORE UPDATE OF $watched ON $c BEGIN " +
                    "DELETE FROM $t WHERE docid = old.id; END",
                "CREATE TRIGGER IF NOT EXISTS ${t}_ai AFTER INSERT ON $c BEGIN " +
                    "INSERT INTO $t(docid, $cols) VALUES (new.id, $newCols); END",
                "CREATE TRIGGER IF NOT EXISTS ${t}_au AFTER UPDATE OF $watched ON $c BEGIN " +
                    "INSERT INTO $t(docid, $cols) VALUES (new.id, $newCols); END",
            )
        }
    }
}
