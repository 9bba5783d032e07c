/*
 * Nests a TraktIds object under one required JSON 'ids' key.
 */
package com.elredex.core.network.trakt

import kotlinx.serialization.Serializable

/**
 * The ids themselves may still all be unset.
 */
@Serializable
data class TraktIdsWrapper(val ids: TraktIds)
