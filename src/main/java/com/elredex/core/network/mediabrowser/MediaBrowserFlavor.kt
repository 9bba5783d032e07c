package com.elredex.core.network.mediabrowser

/** The two servers of the Media Browser family; they differ in auth headers and user-scoped paths. */
enum class MediaBrowserFlavor { JELLYFIN, EMBY }
