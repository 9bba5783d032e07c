package com.elredex.core.network.plex

/** One page of a section listing; [totalSize] counts the whole section when the server says so. */
data class PlexPage(
    val items: List<PlexMetadata>,
    val totalSize: Int?,
)
