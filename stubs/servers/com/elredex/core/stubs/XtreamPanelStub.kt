// Stand-in for an Xtream Codes panel: player_api.php, xmltv.php and the live/movie/series stream paths,
// answered from stubs/data/xtream.json with the account's credentials checked.
package com.elredex.core.stubs

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class XtreamPanelStub(private val data: JsonObject) : StubServer() {

    constructor(file: File) : this(load(file))

    private fun account(user: String?, pass: String?): JsonObject? =
        (data["users"] as JsonArray).map { it as JsonObject }
            .firstOrNull { it.str("username") == user && it.str("password") == pass }

    override fun handle(call: StubCall): StubReply {
        val segments = call.path.trim('/').split('/')
        return when {
            call.path == "/player_api.php" -> playerApi(call)
            call.path == "/xmltv.php" ->
                if (account(call.query["username"], call.query["password"]) == null) StubReply.status(401)
                else StubReply.text(data.str("xmltv").orEmpty(), contentType = "application/xml")
            segments.size == 4 && segments[0] in STREAM_LISTS -> stream(segments)
            else -> StubReply.status(404)
        }
    }

    private fun playerApi(call: StubCall): StubReply {
        val user = account(call.query["username"], call.query["password"])
            ?: return StubReply.json(buildJsonObject { put("user_info", buildJsonObject { put("auth", 0) }) })
        val category = call.query["category_id"]
        return when (val action = call.query["action"]) {
            null -> StubReply.json(buildJsonObject {
                put("user_info", JsonObject(user.filterKeys { it != "password" } + ("auth" to kotlinx.serialization.json.JsonPrimitive(1))))
                put("server_info", buildJsonObject {
                    put("url", "127.0.0.1")
                    put("port", call.origin.substringAfterLast(':'))
                    put("server_protocol", "http")
                })
            })
            "get_live_categories", "get_vod_categories", "get_series_categories" ->
                StubReply.json(data[action.removePrefix("get_")] ?: JsonArray(emptyList()))
            "get_live_streams", "get_vod_streams", "get_series" -> {
                val all = data[action.removePrefix("get_")] as JsonArray
                StubReply.json(JsonArray(all.filter { category == null || (it as? JsonObject)?.str("category_id") == category }))
            }
            "get_series_info" ->
                StubReply.json((data["series_info"] as JsonObject)[call.query["series_id"]] ?: JsonArray(emptyList()))
            else -> StubReply.json(JsonArray(emptyList()))
        }
    }

    /** `/{kind}/{user}/{pass}/{id}.{ext}`: the stream's bytes when the account and the id exist. */
    private fun stream(segments: List<String>): StubReply {
        if (account(segments[1], segments[2]) == null) return StubReply.status(401)
        val id = segments[3].substringBefore('.')
        val known = when (segments[0]) {
            "series" -> (data["series_info"] as JsonObject).values.flatMap { info ->
                ((info as JsonObject)["episodes"] as JsonObject).values.flatMap { it as JsonArray }
            }.any { (it as JsonObject).str("id") == id }
            else -> (data[STREAM_LISTS.getValue(segments[0])] as JsonArray).any { (it as? JsonObject)?.str("stream_id") == id }
        }
        // A known stream gets only a short text body, such as "live 7", labelled video/mp2t,
        // whereas a real panel serves the media stream itself.
        return if (known) StubReply.text("${segments[0]} $id", contentType = "video/mp2t") else StubReply.status(404)
    }

    private companion object {
        val STREAM_LISTS = mapOf("live" to "live_streams", "movie" to "vod_streams", "series" to "series")
    }
}
