package com.elredex.core.network.plex

import kotlinx.serialization.Serializable

/** An external id such as `imdb://tt0111161` or `tmdb://278`. */
@Serializable
data class PlexGuid(val id: String? = null)
