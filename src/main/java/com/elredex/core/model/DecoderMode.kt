/*
 * Serializable choice between hardware-preferred, hardware-only and software-preferred decoding.
 */
package com.elredex.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class DecoderMode { HARDWARE_PREFERRED, HARDWARE_ONLY, SOFTWARE_PREFERRED }
