/*
 * Room access to the categories table. It reads categories by kind for display and writes the
 * user's overrides (name, visibility, lock, order) one column at a time. For syncs it upserts the
 * provider columns and later removes rows that the newest sync did not stamp.
 */
package com.elredex.core.database.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.elredex.core.database.entity.CategoryEntity
import com.elredex.core.database.entity.CategoryImport
import com.elredex.core.model.ContentKind
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /** A custom order wins over the provider's order. */
    @Query(
        """
        SELECT * FROM categories WHERE kind = :kind AND (:includeHidden OR isHidden = 0)
        ORDER BY COALESCE(customSortOrder, remoteOrder), name
        """,
    )
    /**
     * Example: a custom order of 0 sorts before a provider order of 3, and equal orders fall back
     * to the name. Passing includeHidden true lets hidden rows through.
     */
    fun observeByKind(kind: ContentKind, includeHidden: Boolean): Flow<List<CategoryEntity>>

    @Query("SELECT id FROM categories WHERE isLocked = 1")
    fun observeLockedIds(): Flow<List<Long>>

    @Query("UPDATE categories SET customName = :name WHERE id = :id")
    suspend fun rename(id: Long, name: String?)

    @Query("UPDATE categories SET isHidden = :hidden WHERE id = :id")
    suspend fun setHidden(id: Long, hidden: Boolean)

    @Query("UPDATE categories SET isLocked = :locked WHERE id = :id")
    suspend fun setLocked(id: Long, locked: Boolean)

    @Query("UPDATE categories SET customSortOrder = :order WHERE id = :id")
    suspend fun setCustomSortOrder(id: Long, order: Int)

    /** The position in [orderedIds] becomes each category's custom order. */
    @Transaction
    suspend fun applyOrder(orderedIds: List<Long>) {
        // This runs in one transaction, so nobody sees a half-applied order; ids missing from the
        // list keep their old custom order.
        orderedIds.forEachIndexed { index, id -> setCustomSortOrder(id, index) }
    }

    /** Writes the provider's columns only; the user's overrides stay. */
    @Upsert(entity = CategoryEntity::class)
    suspend fun upsertImports(items: List<CategoryImport>)

    /**
     * Deletes this source's categories of one kind whose token differs from the current sync's,
     * meaning the sync did not write them, and returns how many were deleted.
     */
    @Query("DELETE FROM categories WHERE sourceId = :sourceId AND kind = :kind AND syncToken != :syncToken")
    suspend fun deleteStale(sourceId: Long, kind: ContentKind, syncToken: Long): Int
}
