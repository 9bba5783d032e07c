// Stand-in for a Stremio add-on: manifest, catalogs (genre filter and skip paging), meta and streams,
// answered from stubs/data/stremio.json.
package com.elredex.core.stubs

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StremioAddonStub(private val data: JsonObject) : StubServer() {

    constructor(file: File) : this(load(file))

    private val metas: List<JsonObject> get() = (data["metas"] as JsonArray).map { it as JsonObject }

    override fun handle(call: StubCall): StubReply {
        if (call.path == "/manifest.json") return StubReply.json(data["manifest"]!!)
        // /{resource}/{type}/{id}[/{extra}].json
        val s = call.path.trim('/').removeSuffix(".json").split('/')
        if (s.size !in 3..4) return StubReply.status(404)
        val (resource, type, id) = s
        val extra = StubServer.parseQuery(s.getOrNull(3))
        // Only the genre and skip extras are read; a search extra is ignored.
        return when (resource) {
            "catalog" -> {
                val pageSize = data.str("pageSize")!!.toInt()
                val genre = extra["genre"]
                val matching = metas.filter { meta ->
                    meta.str("type") == type && id in (meta["catalogs"] as JsonArray).map { it.strValue() } &&
                        (genre == null || genre in (meta["genres"] as? JsonArray).orEmpty().map { it.strValue() })
                }
                val skip = extra["skip"]?.toInt() ?: 0
                StubReply.json(buildJsonObject { put("metas", JsonArray(matching.drop(skip).take(pageSize))) })
            }
            "meta" -> metas.firstOrNull { it.str("id") == id && it.str("type") == type }
                ?.let { meta -> StubReply.json(buildJsonObject { put("meta", meta) }) }
                ?: StubReply.json(buildJsonObject { })
            "stream" -> StubReply.json(buildJsonObject {
                put("streams", (data["streams"] as JsonObject)[id] ?: JsonArray(emptyList()))
            })
            else -> StubReply.status(404)
        }
    }
}
