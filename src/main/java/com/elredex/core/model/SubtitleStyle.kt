package com.elredex.core.model

import kotlinx.serialization.Serializable

// Subtitle rendering style. Colors are ARGB values packed into Longs.
@Serializable
data class SubtitleStyle(
    val textSizeScale: Float = 1.0f,
    val textColor: Long = 0xFFFFFFFFL,
    val backgroundColor: Long = 0x80000000L,
    val edgeOutline: Boolean = true,
    val bottomPaddingFraction: Float = 0.08f,
)
