package com.elredex.core.data.backup

import com.elredex.core.datastore.TraktTokens
import kotlinx.serialization.Serializable

/**
 * Null defaults let backups without secret or tokens still deserialize.
 */
@Serializable
data class BackupTrakt(
    val clientId: String,
    val clientSecret: String? = null,
    val tokens: TraktTokens? = null,
) {
    // Masked so credentials never show up in logs.
    override fun toString(): String = "BackupTrakt(***)"
}
