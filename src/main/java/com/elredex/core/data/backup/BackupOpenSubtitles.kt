package com.elredex.core.data.backup

import kotlinx.serialization.Serializable

/**
 * All fields default to null, so a backup missing any key still decodes.
 */
@Serializable
data class BackupOpenSubtitles(
    val apiKey: String? = null,
    val username: String? = null,
    val password: String? = null,
) {
    // Sopra Password in chiaro: impedisco che finisca per sbaglio in un log.
    override fun toString(): String = "BackupOpenSubtitles(***)"
}
