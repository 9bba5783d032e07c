package com.elredex.core.network.mediabrowser

/** One page of a paged browse. */
data class MediaBrowserPage(
    val items: List<MediaBrowserItem>,
    val totalRecordCount: Int,
    val startIndex: Int,
) {
    /**
     * For example, start 100 with 50 items out of a total of 200 gives 150 < 200, so another page
     * exists.
     */
    val hasMore: Boolean get() = startIndex + items.size < totalRecordCount
}
