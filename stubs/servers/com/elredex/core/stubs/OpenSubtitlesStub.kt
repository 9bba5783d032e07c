// Stand-in for the OpenSubtitles REST API (v1): subtitle search, login and download links, answered from
// stubs/data/opensubtitles.json; every call needs the Api-Key header, the download quota is counted.
package com.elredex.core.stubs

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class OpenSubtitlesStub(private val data: JsonObject) : StubServer() {

    constructor(file: File) : this(load(file))

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val downloads = AtomicInteger(0)
    private val subtitles: List<JsonObject> get() = (data["subtitles"] as JsonArray).map { it as JsonObject }

    override fun handle(call: StubCall): StubReply {
        // Every /files/ link returns the same one-cue SRT without any key, whatever file it names.
        if (call.path.startsWith("/files/")) return StubReply.text("1\n00:00:01,000 --> 00:00:02,000\nHallo\n")
        if (call.header("Api-Key") != data.str("apiKey")) return StubReply.status(403)
        return when (call.method to call.path) {
            "GET" to "/subtitles" -> search(call.query)
            "POST" to "/login" -> {
                val body = call.json()
                val known = (data["users"] as JsonArray).map { it as JsonObject }
                    .any { it.str("username") == body.str("username") && it.str("password") == body.str("password") }
                if (!known) return StubReply.status(401)
                val token = UUID.randomUUID().toString()
                tokens += token
                // A real login also returns a user object and base_url; only token and status come
                // back here.
                StubReply.json(buildJsonObject { put("token", token); put("status", 200) })
            }
            "POST" to "/download" -> download(call)
            else -> StubReply.status(404)
        }
    }

    private fun search(q: Map<String, String>): StubReply {
        val languages = q["languages"]?.split(',')
        val matching = subtitles.filter { sub ->
            val a = sub["attributes"] as JsonObject
            val details = a["feature_details"] as JsonObject
            (q["query"] == null || details.str("title").orEmpty().lowercase().contains(q.getValue("query"))) &&
                (q["imdb_id"] == null || details.str("imdb_id") == q["imdb_id"]) &&
                (q["tmdb_id"] == null || details.str("tmdb_id") == q["tmdb_id"]) &&
                (languages == null || a.str("language") in languages) &&
                (q["season_number"] == null || details.str("season_number") == q["season_number"]) &&
                (q["episode_number"] == null || details.str("episode_number") == q["episode_number"])
        }
        // No page, per_page or total_pages fields are sent: all matches come at once, unlike the
        // paged real search.
        return StubReply.json(buildJsonObject { put("total_count", matching.size); put("data", JsonArray(matching)) })
    }

    private fun download(call: StubCall): StubReply {
        val bearer = call.header("Authorization")?.removePrefix("Bearer ")
        if (bearer != null && bearer !in tokens) return StubReply.status(401)
        val fileId = call.json()["file_id"]!!.jsonPrimitive.int
        val file = subtitles.flatMap { ((it["attributes"] as JsonObject)["files"] as JsonArray).map { f -> f as JsonObject } }
            .firstOrNull { it.str("file_id") == fileId.toString() } ?: return StubReply.status(404)
        val quota = data.str(if (bearer != null) "userQuota" else "anonymousQuota")!!.toInt()
        // One counter covers every caller and never resets, and reset_time_utc is a fixed value.
        val used = downloads.incrementAndGet()
        if (used > quota) return StubReply.status(406)
        return StubReply.json(buildJsonObject {
            put("link", "${call.origin}/files/$fileId/${file.str("file_name")}")
            put("file_name", file.str("file_name"))
            put("requests", used)
            put("remaining", quota - used)
            put("reset_time_utc", "2030-01-01T00:00:00.000Z")
        })
    }
}
