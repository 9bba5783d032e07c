/*
 * Carries a scrobble call's result: id, action and progress, each nullable.
 */
package com.elredex.core.network.trakt

data class TraktScrobbleResult(
    val id: Long?,
    val action: String?,
    val progress: Double?,
)
