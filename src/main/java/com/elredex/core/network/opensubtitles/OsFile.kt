package com.elredex.core.network.opensubtitles

import com.elredex.core.network.json.FlexibleLongSerializer
import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A downloadable file of a subtitle. */
@Serializable
internal data class OsFile(
    @SerialName("file_id") @Serializable(with = FlexibleLongSerializer::class) val fileId: Long? = null,
    @SerialName("file_name") @Serializable(with = FlexibleStringSerializer::class) val fileName: String? = null,
)
