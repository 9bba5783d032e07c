/*
 * Binds a FavoriteEntity to an INSERT OR REPLACE on favorites, so a conflicting row is replaced.
 * The 1-based parameter indexes follow the column list.
 */
package com.elredex.core.database.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.elredex.core.database.entity.FavoriteEntity

class FavoriteInsertAdapter : EntityInsertAdapter<FavoriteEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `favorites` (`profileId`,`channelId`,`sortOrder`) VALUES (?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: FavoriteEntity) {
        statement.bindLong(1, entity.profileId)
        statement.bindLong(2, entity.channelId)
        // The Int sortOrder is widened because SQLite integer parameters are bound as Long.
        statement.bindLong(3, entity.sortOrder.toLong())
    }
}
