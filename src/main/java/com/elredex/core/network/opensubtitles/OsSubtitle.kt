/*
 * One decoded search entry; its id and attributes default to null when absent.
 */
package com.elredex.core.network.opensubtitles

import kotlinx.serialization.Serializable

@Serializable
internal data class OsSubtitle(
    val id: String? = null,
    val attributes: OsAttributes? = null,
)
