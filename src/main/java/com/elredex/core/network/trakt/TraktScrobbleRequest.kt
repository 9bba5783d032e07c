/*
 * Serializable scrobble request body: optional movie, show or episode references, which default to
 * null, plus a required progress value.
 */
package com.elredex.core.network.trakt

import kotlinx.serialization.Serializable

@Serializable
data class TraktScrobbleRequest(
    val movie: TraktIdsWrapper? = null,
    val show: TraktIdsWrapper? = null,
    val episode: TraktEpisodeRef? = null,
    val progress: Double
)
