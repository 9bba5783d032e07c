/*
 * Binds a ProfileEntity to an INSERT OR REPLACE on profiles. nullif sends an id of 0 as NULL, so
 * for an integer primary key SQLite chooses the id, while a nonzero id replaces that row.
 */
package com.elredex.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.elredex.core.database.entity.ProfileEntity

class ProfileInsertAdapter : EntityInsertAdapter<ProfileEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `profiles` (`id`,`name`,`isKids`) VALUES (nullif(?, 0),?,?)"

    override fun bind(statement: SQLiteStatement, entity: ProfileEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        // SQLite has no boolean type, so isKids is stored as 1 or 0.
        val _tmp = if (entity.isKids) 1 else 0
        statement.bindLong(3, _tmp.toLong())
    }
}
