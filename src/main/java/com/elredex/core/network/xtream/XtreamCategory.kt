/*
 * Describes one category entry decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * properties through the flexible serializers.
 */
package com.elredex.core.network.xtream

import com.elredex.core.network.json.FlexibleIntSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a JSON object that lacks any of these keys still decodes.
 */
@Serializable
data class XtreamCategory(
    @Serializable(with = FlexibleStringSerializer::class)
    @SerialName("category_id") val categoryId: String? = null,
    @Serializable(with = FlexibleStringSerializer::class)
    @SerialName("category_name") val categoryName: String? = null,
    @Serializable(with = FlexibleIntSerializer::class)
    @SerialName("parent_id") val parentId: Int? = null,
)
