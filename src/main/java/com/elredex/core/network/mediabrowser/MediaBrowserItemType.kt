/*
 * Item types that a browse can request, each with its wire name.
 */
package com.elredex.core.network.mediabrowser

/** Item types as the `IncludeItemTypes` query names them. */
enum class MediaBrowserItemType(val apiName: String) {
    MOVIE("Movie"),
    SERIES("Series"),
}
