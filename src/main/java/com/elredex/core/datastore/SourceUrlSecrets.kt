/*
 * Holds optional serializable source and EPG URLs, masking both in toString output.
 */
package com.elredex.core.datastore

import kotlinx.serialization.Serializable

@Serializable
data class SourceUrlSecrets(
    val url: String? = null,
    val epgUrl: String? = null,
) {
    override fun toString(): String = "SourceUrlSecrets(***)"
}
