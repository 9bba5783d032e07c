package com.elredex.core.datastore

import kotlinx.serialization.Serializable

/** Serialized by constant name: follow the system, or force light or dark. */
@Serializable
enum class ThemeMode { SYSTEM, LIGHT, DARK }
