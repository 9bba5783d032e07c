package com.elredex.core.network.stremio

import com.elredex.core.network.json.FlexibleBooleanSerializer
import com.elredex.core.network.json.FlexibleStringListSerializer
import kotlinx.serialization.Serializable

/** A catalog that an add-on's manifest offers. */
@Serializable
data class StremioCatalogDescriptor(
    val type: String? = null,
    val id: String? = null,
    val name: String? = null,
    val extra: List<StremioCatalogExtra> = emptyList(),
)

/** An extra parameter of a catalog, such as `skip` or `genre`. */
@Serializable
data class StremioCatalogExtra(
    val name: String? = null,
    @Serializable(with = FlexibleBooleanSerializer::class) val isRequired: Boolean? = null,
    @Serializable(with = FlexibleStringListSerializer::class) val options: List<String> = emptyList(),
)
