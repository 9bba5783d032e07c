// Stand-in for the release feed: `repos/{owner}/{repo}/releases/latest` in the shape of a GitHub release, built
// from stubs/data/releases/release.json, with every other file of that folder offered as a downloadable asset
// (a detached `.asc` signature beside its file).
package com.elredex.core.stubs

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReleaseFeedStub(private val folder: File) : StubServer() {

    private val assets: List<File>
        get() = folder.listFiles().orEmpty().filter { it.isFile && it.name != "release.json" }.sortedBy { it.name }

    override fun handle(call: StubCall): StubReply {
        val s = call.path.trim('/').split('/')
        return when {
            // Any owner and repo get the same release.
            s.size == 5 && s[0] == "repos" && s[3] == "releases" && s[4] == "latest" -> {
                val release = load(File(folder, "release.json"))
                StubReply.json(JsonObject(release + ("assets" to JsonArray(assets.map { file ->
                    buildJsonObject {
                        put("name", file.name)
                        put("size", file.length())
                        put("browser_download_url", "${call.origin}/download/${file.name}")
                    }
                }))))
            }
            s.size == 2 && s[0] == "download" -> assets.firstOrNull { it.name == s[1] }
                ?.let { StubReply(200, it.readBytes(), "application/octet-stream") }
                ?: StubReply.status(404)
            else -> StubReply.status(404)
        }
    }
}
