package com.elredex.core.network.update

/** A release newer builds can be fetched from; [version] is the tag without its leading "v". */
data class AvailableRelease(
    val version: String,
    val tag: String,
    val name: String,
    val notes: String,
    val url: String,
    val assets: List<ReleaseAsset>,
)
