package com.elredex.core.network.update

/** Ein Download-Asset eines Releases. */
data class ReleaseAsset(val name: String, val url: String, val size: Long)
