// Starts the server stand-ins of stubs/ on 127.0.0.1: `name=port` arguments pick them and their ports
// (port 0 picks a free one); without arguments every stand-in starts on its default port.
package com.elredex.core.stubs

import java.io.File

private val DEFAULT_PORTS = linkedMapOf(
    "xtream" to 8801, "plex" to 8802, "mediabrowser" to 8803, "stremio" to 8804,
    "opensubtitles" to 8805, "trakt" to 8806, "releases" to 8807,
)

fun stubFor(name: String, data: File): StubServer = when (name) {
    "xtream" -> XtreamPanelStub(File(data, "xtream.json"))
    "plex" -> PlexServerStub(File(data, "plex.json"))
    "mediabrowser" -> MediaBrowserServerStub(File(data, "mediabrowser.json"))
    "stremio" -> StremioAddonStub(File(data, "stremio.json"))
    "opensubtitles" -> OpenSubtitlesStub(File(data, "opensubtitles.json"))
    "trakt" -> TraktApiStub(File(data, "trakt.json"))
    "releases" -> ReleaseFeedStub(File(data, "releases"))
    else -> error("Unknown stand-in: $name (known: ${DEFAULT_PORTS.keys})")
}

fun main(args: Array<String>) {
    val data = File(System.getProperty("stubs.data", "stubs/data"))
    val picked = if (args.isEmpty()) DEFAULT_PORTS else args.associate { it.substringBefore('=') to it.substringAfter('=').toInt() }
    for ((name, port) in picked) println("$name: ${stubFor(name, data).start(port)}")
    Thread.currentThread().join()
}
