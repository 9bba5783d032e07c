package com.elredex.core.data.backup

import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import kotlinx.serialization.Serializable

/**
 * Serialized as a backup entry; credentials may be omitted and then decode as null.
 */
@Serializable
data class BackupSource(
    val ref: Long,
    val config: SourceConfig,
    val credentials: SourceCredentials? = null,
) {
    /** Only the ref is printed so config and credentials never end up in logs. */
    override fun toString(): String = "BackupSource(ref=$ref)"
}
