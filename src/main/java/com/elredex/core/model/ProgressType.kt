/*
 * Declares a serializable enum of four kinds: LIVE, MOVIE, EPISODE and CATCHUP.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ProgressType { LIVE, MOVIE, EPISODE, CATCHUP }
