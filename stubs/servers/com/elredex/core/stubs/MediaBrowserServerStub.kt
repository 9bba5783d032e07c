// Stand-in for a Jellyfin or Emby server: login by name, views, paged items, seasons, episodes and live-TV
// channels, answered from stubs/data/mediabrowser.json; tokens come from the login and are checked on
// every later call (Jellyfin's Authorization header or Emby's X-Emby-Token).
package com.elredex.core.stubs

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MediaBrowserServerStub(private val data: JsonObject) : StubServer() {

    constructor(file: File) : this(load(file))

    /** Access token → user id. */
    private val sessions = ConcurrentHashMap<String, String>()

    private fun list(key: String) = (data[key] as JsonArray).map { it as JsonObject }

    override fun handle(call: StubCall): StubReply {
        if (call.method == "POST" && call.path == "/Users/AuthenticateByName") return login(call)
        val token = call.header("X-Emby-Token")
            ?: TOKEN.find(call.header("Authorization").orEmpty())?.groupValues?.get(1)
        val userId = sessions[token] ?: return StubReply.status(401)
        val s = call.path.trim('/').split('/')
        val q = call.query
        return when {
            // All users get the same views and the user id in the path is not compared; a real
            // server's views are per user.
            call.path == "/UserViews" || (s.size == 3 && s[0] == "Users" && s[2] == "Views") -> page(list("views"))
            call.path == "/Items" || (s.size == 3 && s[0] == "Users" && s[2] == "Items") -> {
                if (s.size == 3 && s[1] != userId) return StubReply.status(403)
                val types = q["IncludeItemTypes"].orEmpty().split(',').filter { it.isNotEmpty() }
                // Sorting is always by Name, and SortBy, SortOrder, Recursive and SearchTerm,
                // which the real /Items endpoint reads, are ignored.
                val matching = list("items").filter { item ->
                    (q["ParentId"] == null || item.str("ParentId") == q["ParentId"]) &&
                        (types.isEmpty() || item.str("Type") in types)
                }.sortedBy { it.str("Name") }
                paged(matching, q)
            }
            s.size == 3 && s[0] == "Shows" && s[2] == "Seasons" ->
                page(list("items").filter { it.str("Type") == "Season" && it.str("SeriesId") == s[1] })
            s.size == 3 && s[0] == "Shows" && s[2] == "Episodes" -> page(
                list("items").filter {
                    it.str("Type") == "Episode" && it.str("SeriesId") == s[1] &&
                        (q["seasonId"] == null || it.str("SeasonId") == q["seasonId"])
                },
            )
            call.path == "/LiveTv/Channels" -> paged(list("channels"), q)
            else -> StubReply.status(404)
        }
    }

    private fun login(call: StubCall): StubReply {
        val body = call.json()
        val user = list("users").firstOrNull { it.str("Name") == body.str("Username") && it.str("Password") == body.str("Pw") }
            ?: return StubReply.status(401)
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user.str("Id")!!
        return StubReply.json(buildJsonObject {
            put("AccessToken", token)
            // ServerId is always stub; a real Jellyfin or Emby server sends its own id.
            put("ServerId", "stub")
            put("User", buildJsonObject { put("Id", user.str("Id")); put("Name", user.str("Name")) })
        })
    }

    private fun paged(all: List<JsonObject>, q: Map<String, String>): StubReply {
        val start = q["StartIndex"]?.toInt() ?: 0
        val limit = q["Limit"]?.toInt() ?: all.size
        return page(all.drop(start).take(limit), all.size, start)
    }

    private fun page(items: List<JsonElement>, total: Int = items.size, start: Int = 0) = StubReply.json(buildJsonObject {
        put("Items", JsonArray(items))
        put("TotalRecordCount", total)
        put("StartIndex", start)
    })

    private companion object {
        val TOKEN = Regex("""Token="([^"]+)"""")
    }
}
