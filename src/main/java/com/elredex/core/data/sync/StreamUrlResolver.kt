/*
 * Turns placeholder source URLs into playable URLs, leaving any other URL unchanged. resolve
 * parses the placeholder, loads the source and its secured copy, reads the stored credentials, and
 * for Jellyfin or Emby without a stored token opens a fresh media-browser session to get one. It
 * then hands everything to build, which picks a helper by the URL kind. build lives in the
 * companion object and reads no instance state, so it can be called with credentials from
 * elsewhere.
 */
package com.elredex.core.data.sync

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.common.url.SourceUrls
import com.elredex.core.database.repository.SourceRepository
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.model.SourceConfig
import com.elredex.core.model.SourceType
import com.elredex.core.network.http.ServerUrls
import com.elredex.core.network.xtream.XtreamUrls

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Loest eine Platzhalter-URL ([SourceUrls]) zur echten, abspielbaren URL auf,
 * mit den Zugangsdaten aus dem SecureStorage.
 */
@Singleton
class StreamUrlResolver @Inject constructor(
    private val sources: SourceRepository,
    private val secureStorage: SecureStorage,
    private val sessions: SourceSessions,
) {

    /** Liefert die abspielbare URL; echte URLs kommen unveraendert zurueck. */
    suspend fun resolve(url: String): AppResult<String> {
        // Returning early means callers may pass any URL here without checking it first.
        if (!SourceUrls.isPlaceholder(url)) return AppResult.Success(url)
        val ref = SourceUrls.parse(url)
            ?: return AppResult.Error(AppError.Validation("Ungültige Quellen-URL"))
        val source = sources.get(ref.sourceId)
            ?: return AppResult.Error(AppError.NotFound("Quelle nicht gefunden"))
        // Both the repository lookup and the secured copy must exist; either one missing gives the
        // same NotFound error.
        val secured = secureStorage.fullSource(source)
            ?: return AppResult.Error(AppError.NotFound("Quelle nicht gefunden"))
        val credentials = secureStorage.credentials(secured.id)
        // Jellyfin/Emby ohne gespeichertes Token: das Token kommt aus einer frischen Session.
        val token = credentials?.accessToken
        // Only Jellyfin and Emby get this fallback. A Plex source without a stored token goes
        // straight to path and fails there as Unauthorized.
        if (token == null && (secured.type == SourceType.JELLYFIN || secured.type == SourceType.EMBY)) {
            // A failed session is not reported here: the token stays null and path then returns
            // Unauthorized.
            val session = (sessions.mediaBrowser(secured) as? AppResult.Success)?.data
            return build(ref, secured, credentials?.password, session?.accessToken, credentials?.userId)
        }
        // The password, token and userId are all passed, but each helper uses only the ones its
        // source type needs.
        return build(ref, secured, credentials?.password, token, credentials?.userId)
    }

    /** Wie [resolve], liefert bei einem Fehler aber null. */
    suspend fun resolveOrNull(url: String): String? = (resolve(url) as? AppResult.Success)?.data

    companion object {
        /**
         * Only an IllegalArgumentException is turned into a Validation error; any other exception
         * from the helpers propagates.
         */
        fun build(
            ref: SourceUrls.Ref,
            source: SourceConfig,
            password: String?,
            token: String?,
            userId: String? = null,
        ): AppResult<String> = try {
            when (ref.kind) {
                SourceUrls.KIND_LIVE -> xtream(ref, source, password)
                SourceUrls.KIND_MOVIE -> xtream(ref, source, password)
                SourceUrls.KIND_SERIES -> xtream(ref, source, password)
                // The stored userId is passed as m3u's username argument.
                SourceUrls.KIND_M3U -> m3u(ref, source, userId, password)
                SourceUrls.KIND_PATH -> path(ref, source, token)
                else -> AppResult.Error(AppError.Validation("Unbekannte Quellen-URL"))
            }
        } catch (e: IllegalArgumentException) {
            AppResult.Error(AppError.Validation("Ungültige Server-URL"))
        }

        private fun xtream(ref: SourceUrls.Ref, source: SourceConfig, password: String?): AppResult<String> {
            if (source.type != SourceType.XTREAM) {
                return AppResult.Error(AppError.Validation("Quelle passt nicht zur URL"))
            }
            // A blank username counts as missing, just like null.
            val username = source.username?.takeIf { it.isNotBlank() }
            if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                return AppResult.Error(AppError.Unauthorized("Zugangsdaten der Quelle fehlen"))
            }
            val base = XtreamUrls.normalizeBaseUrl(source.url)
            val id = ref.remoteId
            // If the reference carries no extension, live streams default to ts, while movies and
            // series default to mp4.
            val extension = ref.extension ?: if (ref.kind == SourceUrls.KIND_LIVE) "ts" else "mp4"
            val url = when (ref.kind) {
                SourceUrls.KIND_LIVE -> XtreamUrls.live(base, username, password, id, extension)
                SourceUrls.KIND_MOVIE -> XtreamUrls.movie(base, username, password, id, extension)
                else -> XtreamUrls.series(base, username, password, id, extension)
            }
            return AppResult.Success(url)
        }

        private fun m3u(
            ref: SourceUrls.Ref,
            source: SourceConfig,
            username: String?,
            password: String?,
        ): AppResult<String> {
            if (source.type != SourceType.M3U) {
                return AppResult.Error(AppError.Validation("Quelle passt nicht zur URL"))
            }
            // Only the username is required. A null password is passed on as an empty string.
            if (username.isNullOrEmpty()) {
                return AppResult.Error(AppError.Unauthorized("Zugangsdaten der Quelle fehlen"))
            }
            return AppResult.Success(
                SourceUrls.resolveM3u(ref.rest, username, password.orEmpty()),
            )
        }

        private fun path(ref: SourceUrls.Ref, source: SourceConfig, token: String?): AppResult<String> {
            // The token's query parameter name depends on the server type. Other types take no
            // token and do not need one.
            val tokenParam = when (source.type) {
                SourceType.PLEX -> "X-Plex-Token"
                SourceType.JELLYFIN, SourceType.EMBY -> "api_key"
                else -> null
            }
            if (tokenParam != null && token.isNullOrEmpty()) {
                return AppResult.Error(AppError.Unauthorized("Zugangsdaten der Quelle fehlen"))
            }
            val base = ServerUrls.normalize(source.url)
            // ref.rest is appended after a slash. If the result is not a valid HTTP URL, the
            // method returns Validation rather than throwing.
            val http = "$base/${ref.rest}".toHttpUrlOrNull()
                ?: return AppResult.Error(AppError.Validation("Ungültige Quellen-URL"))
            val url = http.newBuilder().apply {
                // When tokenParam is set, the earlier check guarantees the token is non-empty.
                // OkHttp encodes the value when it adds the parameter.
                if (tokenParam != null) addQueryParameter(tokenParam, token)
            }.build()
            return AppResult.Success(url.toString())
        }
    }
}
