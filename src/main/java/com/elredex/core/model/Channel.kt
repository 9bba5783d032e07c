/*
 * Holds one channel as an immutable serializable value; optional catalog, guide, catch-up and
 * request fields default to null, zero, false or NONE.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val id: Long,
    val sourceId: Long,
    val categoryId: Long? = null,
    val remoteId: String,
    val name: String,
    val number: Int? = null,
    val logoUrl: String? = null,
    val streamUrl: String,
    val epgChannelId: String? = null,
    val groupTitle: String? = null,
    val catchupType: CatchupType = CatchupType.NONE,
    val catchupDays: Int = 0,
    val catchupSource: String? = null,
    val isFavorite: Boolean = false,
    val isHidden: Boolean = false,
    val sortOrder: Int = 0,
    val userAgent: String? = null,
    val referrer: String? = null,
) {
    /**
     * True only when a type other than NONE and a positive day count are both set, so a type with
     * catchupDays 0 yields false.
     */
    val hasCatchup: Boolean
        get() = catchupType != CatchupType.NONE && catchupDays > 0
}
