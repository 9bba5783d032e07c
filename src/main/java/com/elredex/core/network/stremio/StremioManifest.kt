/*
 * Describes a Stremio add-on manifest decoded with kotlinx.serialization; every field has a
 * default, so absent keys decode to null or empty lists. The types and idPrefixes fields go
 * through FlexibleStringListSerializer. supportsResource reads the raw resources JSON entries to
 * answer whether a resource name is offered, optionally for one content type.
 */
package com.elredex.core.network.stremio

import com.elredex.core.network.json.FlexibleStringListSerializer
import com.elredex.core.network.json.flexString
import com.elredex.core.network.json.flexStringList
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class StremioManifest(
    val id: String? = null,
    val version: String? = null,
    val name: String? = null,
    val description: String? = null,
    val logo: String? = null,
    val background: String? = null,
    @Serializable(with = FlexibleStringListSerializer::class)
    val types: List<String> = emptyList(),
    val catalogs: List<StremioCatalogDescriptor> = emptyList(),
    val resources: List<JsonElement> = emptyList(),
    @Serializable(with = FlexibleStringListSerializer::class)
    val idPrefixes: List<String> = emptyList(),
) {
    // A resource is either a plain name (limited by the manifest's types) or an object with its own name and types.
    fun supportsResource(resource: String, type: String? = null): Boolean {
        // An empty resources list gives false; otherwise the first entry that matches returns
        // true, and other element kinds such as arrays never match.
        return resources.any { element ->
            when (element) {
                is JsonPrimitive -> element.flexString() == resource && (type == null || types.isEmpty() || type in types)
                is JsonObject -> {
                    val name = element["name"].flexString()
                    if (name != resource) {
                        false
                    } else {
                        // Only the object's own types are checked, not the manifest's: with types
                        // ["movie"], type "series" gives false, while an empty or missing types
                        // list accepts any type.
                        type == null || element["types"].flexStringList().let { it.isEmpty() || type in it }
                    }
                }
                else -> false
            }
        }
    }
}
