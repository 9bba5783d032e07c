/*
 * Serializable sync interval choices, each carrying its hours; OFF carries zero.
 */
package com.elredex.core.datastore

import kotlinx.serialization.Serializable

@Serializable
enum class SyncInterval(val hours: Long) {
    OFF(0), H6(6), H12(12), H24(24),
}
