/*
 * Sends Trakt scrobble requests for movie and episode playback events. Each event runs inside one
 * mutex through a fixed chain: the duplicate check, stored client credentials, an access token
 * that is refreshed when close to expiry, a media description built from local VOD rows, and
 * finally the scrobble call. Any missing piece ends the event silently. Other exceptions are
 * swallowed, but cancellation is rethrown.
 */
package com.elredex.core.data.trakt

import com.elredex.core.common.AppResult
import com.elredex.core.common.time.Clock
import com.elredex.core.database.dao.VodDao
import com.elredex.core.database.entity.asModel
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.TraktTokens
import com.elredex.core.model.PlaybackAction
import com.elredex.core.model.PlaybackEvent
import com.elredex.core.model.PlaybackTracker
import com.elredex.core.model.ProgressType
import com.elredex.core.network.trakt.TraktAppCredentials
import com.elredex.core.network.trakt.TraktClient
import com.elredex.core.network.trakt.TraktMedia
import com.elredex.core.network.trakt.TraktScrobbleAction

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * [PlaybackTracker] that reports movie / episode watching to Trakt.
 *
 * Does nothing until Trakt client credentials and tokens are stored. Skips an event
 * whose item and action match the last successfully sent scrobble.
 */
@Singleton
class TraktScrobbler @Inject constructor(
    private val secureStorage: SecureStorage,
    private val traktClient: TraktClient,
    private val vodDao: VodDao,
    private val clock: Clock,
) : PlaybackTracker {

    /**
     * Serializes events so that two concurrent events cannot both refresh the token or race on
     * lastSent.
     */
    private val mutex = Mutex()
    /**
     * Holds the "TYPE:itemId" key with its action. It changes only after a successful send, so a
     * failed send is retried on the next identical event. For example, after PAUSE on MOVIE:42
     * succeeds, a second PAUSE is skipped but STOP is sent.
     */
    private var lastSent: Pair<String, PlaybackAction>? = null

    override suspend fun onPlaybackEvent(event: PlaybackEvent) {
        if (event.type != ProgressType.MOVIE && event.type != ProgressType.EPISODE) return
        try {
            mutex.withLock {
                val key = "${event.type}:${event.itemId}"
                // This return leaves onPlaybackEvent entirely, and withLock still releases the
                // mutex.
                if (lastSent == key to event.action) return
                val (clientId, clientSecret) = secureStorage.traktClient() ?: return
                val accessToken = validToken(clientId, clientSecret) ?: return
                val media = resolveMedia(event) ?: return
                val action = when (event.action) {
                    PlaybackAction.START -> TraktScrobbleAction.START
                    PlaybackAction.PAUSE -> TraktScrobbleAction.PAUSE
                    PlaybackAction.STOP -> TraktScrobbleAction.STOP
                }
                val result = traktClient.scrobble(clientId, accessToken, action, media, event.progressPercent)
                if (result is AppResult.Success) lastSent = key to event.action
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being absorbed by the
            // catch-all below.
            throw e
        } catch (e: Exception) {
            // Scrobbling is best-effort; failures must not disturb playback.
        }
    }

    /**
     * An episode needs its own row plus its series row. The series may be null and is passed
     * through as is. Unknown types and missing rows yield null.
     */
    internal suspend fun resolveMedia(event: PlaybackEvent): TraktMedia? = when (event.type) {
        ProgressType.MOVIE -> vodDao.getById(event.itemId)?.asModel()?.let { TraktMediaResolver.movie(it) }
        ProgressType.EPISODE -> {
            val episode = vodDao.getEpisode(event.itemId)?.asModel() ?: return null
            val series = vodDao.getById(episode.seriesId)?.asModel()
            TraktMediaResolver.episode(episode, series)
        }
        else -> null
    }

    private suspend fun validToken(clientId: String, clientSecret: String): String? {
        val tokens = secureStorage.traktTokens() ?: return null
        // The stored token is used only if more than five minutes remain. A token expiring in four
        // minutes gets refreshed here.
        if (clock.nowMs() + REFRESH_SKEW_MS < tokens.expiresAtMs) return tokens.accessToken
        val refreshed = traktClient.refreshToken(
            TraktAppCredentials(clientId, clientSecret),
            tokens.refreshToken,
        )
        return when (refreshed) {
            is AppResult.Success -> {
                val t = refreshed.data
                // Persisting the new tokens lets later events reuse them. A failed refresh returns
                // null, so the event is dropped and the stored tokens stay as they were.
                secureStorage.setTraktTokens(
                    TraktTokens(t.accessToken, t.refreshToken, t.expiresAtMs),
                )
                t.accessToken
            }
            is AppResult.Error -> null
        }
    }

    private companion object {
        const val REFRESH_SKEW_MS = 5 * 60_000L
    }
}
