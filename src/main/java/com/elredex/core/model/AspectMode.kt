package com.elredex.core.model

import kotlinx.serialization.Serializable

/** Video aspect handling. */
@Serializable
enum class AspectMode { FIT, FILL, ZOOM }
