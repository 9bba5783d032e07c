// Stand-in for the Trakt API: the device-code login (confirmed or denied at /activate), token refresh,
// scrobbling and history, answered from stubs/data/trakt.json; the client id, secret and bearer tokens are
// checked, and the device flow keeps its real states (pending, slow down, denied, expired, already used).
package com.elredex.core.stubs

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class TraktApiStub(
    private val data: JsonObject,
    private val now: () -> Long = System::currentTimeMillis,
) : StubServer() {

    constructor(file: File) : this(load(file))

    private class Device(val userCode: String, val createdMs: Long) {
        var lastPollMs = 0L
        var decision: Boolean? = null
        var used = false
    }

    private val devices = ConcurrentHashMap<String, Device>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()
    /** Refresh token → the access token issued with it; a refresh revokes both. */
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private var scrobbles = 0L

    private val intervalSec get() = data.str("intervalSec")!!.toLong()
    private val expiresInSec get() = data.str("expiresInSec")!!.toLong()

    override fun handle(call: StubCall): StubReply {
        if (call.path == "/activate") return activate(call.query)
        // Only trakt-api-key is checked; the trakt-api-version header the real API requires is
        // never read, and /activate needs no key.
        if (call.header("trakt-api-key") != data.str("clientId")) return StubReply.status(403)
        return when (call.path) {
            "/oauth/device/code" -> {
                val deviceCode = UUID.randomUUID().toString()
                val userCode = deviceCode.take(8).uppercase()
                devices[deviceCode] = Device(userCode, now())
                StubReply.json(buildJsonObject {
                    put("device_code", deviceCode)
                    put("user_code", userCode)
                    put("verification_url", "${call.origin}/activate")
                    put("expires_in", expiresInSec)
                    put("interval", intervalSec)
                })
            }
            "/oauth/device/token" -> poll(call.json())
            "/oauth/token" -> {
                val body = call.json()
                if (body.str("client_secret") != data.str("clientSecret")) return StubReply.status(401)
                // Only client_secret and refresh_token are read; grant_type, client_id and
                // redirect_uri, which the real endpoint takes, are not checked.
                val revoked = refreshTokens.remove(body.str("refresh_token")) ?: return StubReply.status(401)
                accessTokens -= revoked
                issueToken()
            }
            else -> authorized(call)
        }
    }

    /** The page the user opens: `?user_code=…&deny=1` denies, anything else confirms. */
    private fun activate(q: Map<String, String>): StubReply {
        // Unlike the real activation page, no sign-in or typed code is asked: this one GET
        // decides.
        val device = devices.values.firstOrNull { it.userCode == q["user_code"] } ?: return StubReply.status(404)
        device.decision = q["deny"] != "1"
        return StubReply.text(if (device.decision == true) "Gerät verbunden" else "Abgelehnt")
    }

    private fun poll(body: JsonObject): StubReply {
        if (body.str("client_secret") != data.str("clientSecret")) return StubReply.status(401)
        val device = devices[body.str("code")] ?: return StubReply.status(404)
        val t = now()
        val tooFast = device.lastPollMs > 0 && t - device.lastPollMs < intervalSec * 1000
        device.lastPollMs = t
        return when {
            device.used -> StubReply.status(409)
            t - device.createdMs > expiresInSec * 1000 -> StubReply.status(410)
            device.decision == false -> StubReply.status(418)
            tooFast -> StubReply.status(429)
            device.decision == null -> StubReply.status(400)
            else -> {
                device.used = true
                issueToken()
            }
        }
    }

    private fun issueToken(): StubReply {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens += access
        refreshTokens[refresh] = access
        return StubReply.json(buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("expires_in", 7_776_000)
            put("created_at", now() / 1000)
            put("scope", "public")
        })
    }

    private fun authorized(call: StubCall): StubReply {
        if (call.header("Authorization")?.removePrefix("Bearer ") !in accessTokens) return StubReply.status(401)
        val body = call.json()
        return when {
            call.path.startsWith("/scrobble/") -> {
                val action = call.path.removePrefix("/scrobble/")
                if (action !in setOf("start", "pause", "stop")) return StubReply.status(404)
                val progress = body["progress"]!!.jsonPrimitive.double
                StubReply.json(buildJsonObject {
                    put("id", ++scrobbles)
                    // A stop below 80 percent keeps the action stop here, where real Trakt answers
                    // pause; the reply also lacks the movie or episode object.
                    put("action", if (action == "stop" && progress >= 80) "scrobble" else action)
                    put("progress", progress)
                }, status = 201)
            }
            call.path == "/sync/history" -> {
                val known = (data["knownImdbIds"] as JsonArray).map { it.strValue() }.toSet()
                fun split(key: String) = (body[key] as? JsonArray).orEmpty()
                    .partition { ((it as JsonObject)["ids"] as JsonObject).str("imdb") in known }
                val (movies, missingMovies) = split("movies")
                val (episodes, missingEpisodes) = split("episodes")
                val (shows, missingShows) = split("shows")
                val showEpisodes = shows.sumOf { show ->
                    ((show as JsonObject)["seasons"] as JsonArray).sumOf { ((it as JsonObject)["episodes"] as JsonArray).size }
                }
                StubReply.json(buildJsonObject {
                    put("added", buildJsonObject { put("movies", movies.size); put("episodes", episodes.size + showEpisodes) })
                    put("not_found", buildJsonObject {
                        put("movies", JsonArray(missingMovies))
                        put("shows", JsonArray(missingShows))
                        put("episodes", JsonArray(missingEpisodes))
                    })
                }, status = 201)
            }
            else -> StubReply.status(404)
        }
    }
}
