package com.elredex.core.network.xtream

import com.elredex.core.network.json.FlexibleStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `server_info` object of the login answer. */
@Serializable
data class XtreamServerInfo(
    @Serializable(with = FlexibleStringSerializer::class) val url: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val port: String? = null,
    @SerialName("server_protocol")
    @Serializable(with = FlexibleStringSerializer::class) val serverProtocol: String? = null,
    @Serializable(with = FlexibleStringSerializer::class) val timezone: String? = null,
)
