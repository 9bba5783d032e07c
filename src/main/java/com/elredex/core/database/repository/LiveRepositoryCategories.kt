/*
 * Converts stored category rows into models, optionally keeping only one source's rows.
 */
package com.elredex.core.database.repository

import com.elredex.core.database.entity.CategoryEntity
import com.elredex.core.database.entity.asModel
import com.elredex.core.model.Category

/**
 * A null sid keeps every row; otherwise only rows whose sourceId equals sid remain.
 */
internal fun categoriesOf(entities: List<CategoryEntity>, sid: Long?): List<Category> =
    entities.filter { sid == null || it.sourceId == sid }.map { it.asModel() }
