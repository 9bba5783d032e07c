package com.elredex.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.elredex.core.database.entity.FavoriteEntity

/**
 * Bind indices 1 to 3 must follow the column order in createQuery.
 */
internal class FavoriteInsertAdapter : EntityInsertAdapter<FavoriteEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `favorites` (`profileId`,`channelId`,`sortOrder`) VALUES (?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        statement.bindLong(1, entity.profileId)
        statement.bindLong(2, entity.channelId)
        // Int order widened, as SQLite binds integers as 64-bit.
        statement.bindLong(3, entity.sortOrder.toLong())
    }
}
