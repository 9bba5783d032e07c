/*
 * Names three serializable content kinds, LIVE, MOVIE and SERIES, as a single tag.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ContentKind { LIVE, MOVIE, SERIES }
