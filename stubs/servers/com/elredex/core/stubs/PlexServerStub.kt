// Stand-in for a Plex Media Server: library sections, paged section items, children, all leaves and part
// files, answered from stubs/data/plex.json; every request needs the server's X-Plex-Token.
package com.elredex.core.stubs

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class PlexServerStub(private val data: JsonObject) : StubServer() {

    constructor(file: File) : this(load(file))

    private val items: List<JsonObject> get() = (data["items"] as JsonArray).map { it as JsonObject }

    override fun handle(call: StubCall): StubReply {
        val token = call.header("X-Plex-Token") ?: call.query["X-Plex-Token"]
        if (token != data.str("token")) return StubReply.status(401)
        val s = call.path.trim('/').split('/')
        return when {
            call.path == "/library/sections" -> container(directories = data["sections"] as JsonArray)
            s.size == 4 && s[0] == "library" && s[1] == "sections" && s[3] == "all" -> {
                val all = items.filter { it.str("sectionKey") == s[2] && it.str("type") != "episode" }
                val start = call.query["X-Plex-Container-Start"]?.toInt() ?: 0
                val size = call.query["X-Plex-Container-Size"]?.toInt() ?: all.size
                container(metadata = all.drop(start).take(size), totalSize = all.size)
            }
            // Children and leaves are never paged; X-Plex-Container-Start is read only for section
            // items.
            s.size == 4 && s[0] == "library" && s[1] == "metadata" && s[3] == "children" ->
                container(metadata = items.filter { it.str("parentRatingKey") == s[2] })
            s.size == 4 && s[0] == "library" && s[1] == "metadata" && s[3] == "allLeaves" ->
                container(metadata = items.filter { it.str("grandparentRatingKey") == s[2] })
            // A part answers with the short text part and its id, typed video/mp4, not real media,
            // and Range requests are not honoured.
            s.size >= 3 && s[0] == "library" && s[1] == "parts" -> StubReply.text("part ${s[2]}", contentType = "video/mp4")
            else -> StubReply.status(404)
        }
    }

    private fun container(
        directories: List<JsonElement> = emptyList(),
        metadata: List<JsonElement> = emptyList(),
        totalSize: Int? = null,
    ) = StubReply.json(buildJsonObject {
        put("MediaContainer", buildJsonObject {
            put("size", directories.size + metadata.size)
            totalSize?.let { put("totalSize", it) }
            if (directories.isNotEmpty()) put("Directory", JsonArray(directories))
            if (metadata.isNotEmpty()) put("Metadata", JsonArray(metadata))
        })
    })
}
