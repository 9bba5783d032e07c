/*
 * Builds the session values each protocol needs from a SourceConfig and the credentials
 * SecureStorage holds under its id. Xtream needs a username and a password, and Plex needs a
 * token. Jellyfin and Emby need a token and a user id, which a login provides and which are then
 * stored for reuse. deviceId gives each source a fixed device name for the Plex and media-browser
 * sessions.
 */
package com.elredex.core.data.sync

import com.elredex.core.common.AppResult
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceCredentials
import com.elredex.core.model.SourceType
import com.elredex.core.network.http.ServerUrls
import com.elredex.core.network.mediabrowser.MediaBrowserClient
import com.elredex.core.network.mediabrowser.MediaBrowserFlavor
import com.elredex.core.network.mediabrowser.MediaBrowserSession
import com.elredex.core.network.plex.PlexServer
import com.elredex.core.network.stremio.StremioUrls
import com.elredex.core.network.xtream.XtreamCredentials
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/** Turns a stored source (with its real URL, see SecureStorage.fullSource) and its credentials into a protocol session. */
@Singleton
class SourceSessions @Inject constructor(
    private val secureStorage: SecureStorage,
    private val mediaBrowser: MediaBrowserClient,
) {
    /** Null without a username or a password. */
    suspend fun xtream(source: SourceConfig): XtreamCredentials? {
        val username = source.username?.takeIf { it.isNotBlank() } ?: return null
        // The password only has to be non-empty, whereas the username must be non-blank.
        val password = secureStorage.credentials(source.id)?.password?.takeIf { it.isNotEmpty() } ?: return null
        return XtreamCredentials(source.url, username, password)
    }

    /** Null without a stored token. */
    suspend fun plex(source: SourceConfig): PlexServer? {
        val token = secureStorage.credentials(source.id)?.accessToken?.takeIf { it.isNotBlank() } ?: return null
        return PlexServer(source.url, token, deviceId(source))
    }

    /** The stored session unless [forceRefresh]; otherwise a login by name, whose token and user id are stored. */
    suspend fun mediaBrowser(source: SourceConfig, forceRefresh: Boolean = false): AppResult<MediaBrowserSession> {
        // Every type other than EMBY is treated as Jellyfin.
        val flavor = if (source.type == SourceType.EMBY) MediaBrowserFlavor.EMBY else MediaBrowserFlavor.JELLYFIN
        val stored = secureStorage.credentials(source.id)
        val token = stored?.accessToken
        val userId = stored?.userId
        // The stored session is reused only if both the token and the user id are non-blank; if
        // either is missing, a fresh login runs even without forceRefresh.
        if (!forceRefresh && !token.isNullOrBlank() && !userId.isNullOrBlank()) {
            return AppResult.Success(MediaBrowserSession(flavor, ServerUrls.normalize(source.url), userId, token, deviceId(source)))
        }
        // A missing name or password is sent as an empty string.
        val login = mediaBrowser.authenticateByName(
            flavor, source.url, source.username.orEmpty(), stored?.password.orEmpty(), deviceId(source),
        )
        if (login is AppResult.Success) {
            // Only on success are the new token and user id merged into the stored credentials, so
            // the password is kept. A failed login writes nothing and its error is returned as it
            // is.
            secureStorage.setCredentials(
                source.id,
                (stored ?: SourceCredentials()).copy(accessToken = login.data.accessToken, userId = login.data.userId),
            )
        }
        return login
    }

    /** The add-on's base URL: its manifest URL without `/manifest.json`. */
    fun stremioBase(source: SourceConfig): String =
        StremioUrls.manifestUrl(source.url).substringBefore('?').removeSuffix("/manifest.json")

    companion object {
        /** Stable per source id, so a restored source under a new id gets a new device id. */
        fun deviceId(source: SourceConfig): String =
            "c0re-" + UUID.nameUUIDFromBytes("c0re-source-${source.id}".toByteArray())
    }
}
