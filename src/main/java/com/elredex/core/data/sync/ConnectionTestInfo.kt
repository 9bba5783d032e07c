/*
 * Describes what a passed connection test found, with one case per kind of result; some cases
 * carry a count or nullable text, others carry nothing.
 */
package com.elredex.core.data.sync

/**
 * Details reported by a successful connection test.
 */
sealed interface ConnectionTestInfo {
    data class XtreamConnected(val status: String?) : ConnectionTestInfo
    data class PlexLibraries(val count: Int) : ConnectionTestInfo
    data object AddressAccepted : ConnectionTestInfo
    data object LoginSucceeded : ConnectionTestInfo
    data class StremioAddon(val name: String?, val catalogs: Int) : ConnectionTestInfo
}
