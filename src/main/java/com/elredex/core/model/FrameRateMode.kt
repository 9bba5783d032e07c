/*
 * Serializable choice among three frame rate modes: off, seamless or always.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class FrameRateMode { OFF, SEAMLESS, ALWAYS }
