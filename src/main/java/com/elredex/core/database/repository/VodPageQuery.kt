package com.elredex.core.database.repository

import com.elredex.core.model.ContentKind

/** Paged VOD queries. */
sealed interface VodPageQuery {
    /**
     * Recently added VOD of [kind], excluding the categories in [excludedCategoryIds].
     */
    data class RecentlyAdded(
        val kind: ContentKind,
        val excludedCategoryIds: Set<Long> = emptySet(),
    ) : VodPageQuery
    /**
     * Selects by one category only, with no kind filter or exclusion set.
     */
    data class InCategory(val categoryId: Long) : VodPageQuery
}
