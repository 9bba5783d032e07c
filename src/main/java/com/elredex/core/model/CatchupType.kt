package com.elredex.core.model

import kotlinx.serialization.Serializable

/** Catch-up (timeshift) provider flavour. */
@Serializable
enum class CatchupType { NONE, DEFAULT, APPEND, SHIFT, FLUSSONIC, XTREAM }
