package com.elredex.core.data.sync

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.model.SourceType
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.mediabrowser.MediaBrowserFlavor
import com.elredex.core.network.plex.PlexClient
import com.elredex.core.network.plex.PlexServer
import com.elredex.core.network.stremio.StremioClient
import com.elredex.core.network.xtream.XtreamClient
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Cheap "does the connection work" probe per source kind.
 *
 * Contract:
 *  - Protocol-based backends (Xtream, Plex, Jellyfin/Emby, Stremio) make one request through
 *    their client and report the result.
 *  - M3U only fetches the first 2 KiB to confirm the address yields a playlist-like body.
 *
 * Errors come back as the typed [AppResult] already produced by the protocol clients.
 */
class SourceConnectionTester @Inject constructor(
    private val xtream: XtreamClient,
    private val plex: PlexClient,
    private val mediaBrowser: MediaBrowserClient,
    private val stremio: StremioClient,
    private val http: HttpStreams,
) {
    /**
     * Every branch passes the client's error through unchanged; only a success is rewrapped as a
     * ConnectionTestInfo.
     */
    suspend fun test(
        type: SourceType,
        url: String,
        username: String,
        secret: String,
    ): AppResult<ConnectionTestInfo> = when (type) {
        SourceType.M3U -> testM3u(url)
        SourceType.XTREAM -> when (val r = xtream.authenticate(url, username, secret)) {
            is AppResult.Success -> AppResult.Success(ConnectionTestInfo.XtreamConnected(r.data.userInfo.status))
            is AppResult.Error -> r
        }
        SourceType.PLEX -> when (val r = plex.getLibrarySections(
            PlexServer(url.trimEnd('/'), secret, "elredex-test"),
        )) {
            is AppResult.Success -> AppResult.Success(ConnectionTestInfo.PlexLibraries(r.data.size))
            is AppResult.Error -> r
        }
        SourceType.JELLYFIN, SourceType.EMBY -> {
            val flavor = if (type == SourceType.EMBY) MediaBrowserFlavor.EMBY else MediaBrowserFlavor.JELLYFIN
            when (val r = mediaBrowser.authenticateByName(flavor, url, username, secret, "elredex-test")) {
                is AppResult.Success -> AppResult.Success(ConnectionTestInfo.LoginSucceeded)
                is AppResult.Error -> r
            }
        }
        SourceType.STREMIO -> when (val r = stremio.getManifest(url)) {
            is AppResult.Success -> AppResult.Success(ConnectionTestInfo.StremioAddon(r.data.name, r.data.catalogs.size))
            is AppResult.Error -> r
        }
    }

    private suspend fun testM3u(url: String): AppResult<ConnectionTestInfo> {
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            // Not an HTTP(S) address — nothing to probe, so it is accepted as is.
            return AppResult.Success(ConnectionTestInfo.AddressAccepted)
        }
        return try {
            withContext(Dispatchers.IO) {
                val request = try {
                    // Range asks for only the first 2 KiB; servers that ignore it return 200, which
                    // we still read just 2 KiB of (never the whole body).
                    Request.Builder().url(url).header("Range", "bytes=0-2047").build()
                } catch (_: IllegalArgumentException) {
                    // Request.Builder.url throws IllegalArgumentException for an address OkHttp
                    // cannot parse; this turns it into a validation error rather than the generic
                    // one.
                    return@withContext AppResult.Error(AppError.Validation(PlaylistPlausibility.INVALID_ADDRESS_CODE))
                }
                http.newCall(request).use { response ->
                    if (!response.isSuccessful) {
                        // isSuccessful covers 200–299, so both a 206 partial reply and a full 200
                        // pass this check.
                        return@withContext AppResult.Error(HttpStreams.toAppError(HttpStreams.HttpStatusException(response.code)))
                    }
                    // Read at most 2 KiB of the body.
                    val body = response.body
                    val buf = ByteArray(2048)
                    var n = 0
                    body.byteStream().use { ins ->
                        while (n < buf.size) {
                            // read can return fewer bytes than asked, so the loop keeps filling
                            // until 2048 bytes or end of stream; n never exceeds buf.size.
                            val r = ins.read(buf, n, buf.size - n)
                            if (r < 0) break
                            n += r
                        }
                    }
                    // Gzip magic bytes (1F 8B) count as a playlist container.
                    val isGzip = n >= 2 && buf[0] == 0x1F.toByte() && buf[1] == 0x8B.toByte()
                    // An ISO-8859-1 decode is exact per byte and enough to locate the tags.
                    val sample = String(buf, 0, n, Charsets.ISO_8859_1)
                    // A gzip body hides its text tags, so the magic bytes alone are enough;
                    // otherwise one of the two tags must appear within the first 2 KiB.
                    val isPlaylist = isGzip ||
                        sample.contains("#EXTM3U", ignoreCase = true) ||
                        sample.contains("#EXTINF", ignoreCase = true)
                    // Also reject responses that PlaylistPlausibility recognises as non-playlists.
                    val looksNonPlaylist = PlaylistPlausibility.looksLikeNonPlaylist(
                        buf, n, response.header("Content-Type"),
                    )
                    if (isPlaylist && !looksNonPlaylist) AppResult.Success(ConnectionTestInfo.AddressAccepted)
                    else AppResult.Error(AppError.Validation(PlaylistPlausibility.NOT_A_PLAYLIST_CODE))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch below, so coroutine cancellation propagates
            // instead of being reported as a failed test.
            throw e
        } catch (e: Exception) {
            // Network, timeout and other failures become a typed error instead of escaping the
            // call.
            AppResult.Error(HttpStreams.toAppError(e))
        }
    }
}
