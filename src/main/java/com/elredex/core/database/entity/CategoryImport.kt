/*
 * Holds the seven CategoryEntity fields, without the custom name, sort order, hidden and locked
 * columns.
 */
package com.elredex.core.database.entity

import com.elredex.core.model.ContentKind

data class CategoryImport(
    val id: Long,
    val sourceId: Long,
    val remoteId: String,
    val name: String,
    val kind: ContentKind,
    val remoteOrder: Int,
    val syncToken: Long,
)
