package com.elredex.core.network.trakt

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.common.dispatchers.C0reDispatchers
import com.elredex.core.common.dispatchers.Dispatcher
import com.elredex.core.common.time.Clock
import com.elredex.core.network.di.NetworkJson
import com.elredex.core.network.http.ApiHttpClient
import com.elredex.core.network.http.NetworkErrorMapper
import com.elredex.core.network.http.bodyOrThrow
import com.elredex.core.network.http.fail
import com.elredex.core.network.http.safeNetworkCall

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Trakt.tv-Integration: Geräte-Code-Login, Token-Refresh, Scrobbling und History.
 *
 * **Authentifizierung: Geräte-Code-Flow:**
 * 1. [requestDeviceCode] → der Nutzer öffnet [TraktDeviceCode.verificationUrl] und gibt
 *    [TraktDeviceCode.userCode] ein.
 * 2. [pollDeviceToken] wiederholt pollen, bis der Nutzer bestätigt hat.
 * 3. Der gelieferte [TraktToken] enthält Access- und Refresh-Token; abgelaufene Tokens
 *    lassen sich über [refreshToken] erneuern.
 *
 * Anschließend [scrobble] mit `start`, `pause`, `stop` für Start/Pause/Ende einer Wiedergabe
 * und [addToHistory] zum nachträglichen Eintragen "als gesehen".
 *
 * **Keine eingebauten Credentials:** Jeder Aufruf nimmt die `trakt-api-key`-[clientId]
 * als Parameter entgegen. Alle Netzwerkaufrufe laufen auf dem injizierten
 * `CoroutineDispatcher`, nicht auf `Dispatchers.IO` inline.
 */
class TraktClient(
    okHttpClient: OkHttpClient,
    json: Json,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: Clock,
    baseUrl: String,
) {

    /**
     * Injection always uses DEFAULT_BASE_URL. Only the primary constructor accepts a different
     * base URL.
     */
    @Inject
    constructor(
        okHttpClient: OkHttpClient,
        @NetworkJson json: Json,
        @Dispatcher(C0reDispatchers.IO) ioDispatcher: CoroutineDispatcher,
        clock: Clock,
    ) : this(okHttpClient, json, ioDispatcher, clock, DEFAULT_BASE_URL)

    private val api: TraktApi = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .client(ApiHttpClient.derive(okHttpClient))
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(TraktApi::class.java)

    /**
     * Schritt 1 des Geräte-Code-Logins. Der Nutzer öffnet [TraktDeviceCode.verificationUrl] im
     * Browser und gibt [TraktDeviceCode.userCode] ein; die App pollt anschließend mit
     * [pollDeviceToken] mit dem [TraktDeviceCode.deviceCode].
     */
    suspend fun requestDeviceCode(clientId: String): AppResult<TraktDeviceCode> {
        // A blank client id stops the call before any network access. It returns a validation
        // error instead of a request without a trakt-api-key.
        if (clientId.isBlank()) return missingClientId()
        return safeNetworkCall(ioDispatcher) {
            val dto = api.deviceCode(clientId, TraktDeviceCodeRequest(clientId)).bodyOrThrow()
            // A missing device or user code makes the whole call an AppError.Parse, because
            // polling cannot work without both.
            val deviceCode = dto.deviceCode
                ?: fail(AppError.Parse(message = "Kein Device-Code erhalten"))
            val userCode = dto.userCode
                ?: fail(AppError.Parse(message = "Kein User-Code erhalten"))
            TraktDeviceCode(
                deviceCode = deviceCode,
                userCode = userCode,
                verificationUrl = dto.verificationUrl ?: DEFAULT_VERIFICATION_URL,
                expiresInSec = dto.expiresIn ?: 600L,
                intervalSec = dto.interval ?: 5L,
            )
        }
    }

    /**
     * Schritt 2 des Geräte-Code-Flows: Poll, bis der Nutzer bestätigt hat. Eine nicht-erfolgreiche
     * Antwort ist bei diesem Endpoint meist **kein** Fehler, sondern ein erwarteter Zwischenstand,
     * daher wird statt [bodyOrThrow] die rohe [retrofit2.Response] inspiziert. Nur unbekannte
     * Statuscodes werden als Fehler gemeldet. Das Polling-Intervall steuert der Aufrufer,
     * z.B. anhand von [TraktDeviceCode.intervalSec] und [TraktDevicePollResult.SlowDown].
     */
    suspend fun pollDeviceToken(
        clientId: String,
        clientSecret: String,
        deviceCode: String,
    ): AppResult<TraktDevicePollResult> {
        if (clientId.isBlank()) return missingClientId()
        return safeNetworkCall(ioDispatcher) {
            val response = api.deviceToken(
                clientId,
                TraktDeviceTokenRequest(deviceCode, clientId, clientSecret),
            )
            // Only a successful response carries a token body. It goes through bodyOrThrow so that
            // an empty body still becomes an error and never an empty token.
            if (response.isSuccessful) {
                TraktDevicePollResult.Authorized(response.bodyOrThrow().toToken())
            } else {
                // Closen, damit der OkHttp-Response-Body nicht als Ressourcen-Leck offen bleibt.
                response.errorBody()?.close()
                // Trakt's device flow signals its states through status codes, so 400 means only
                // "not yet confirmed" and the poll continues. Codes not listed here become an
                // error result.
                when (response.code()) {
                    HTTP_BAD_REQUEST -> TraktDevicePollResult.Pending
                    HTTP_NOT_FOUND -> TraktDevicePollResult.InvalidCode
                    HTTP_CONFLICT -> TraktDevicePollResult.AlreadyUsed
                    HTTP_GONE -> TraktDevicePollResult.Expired
                    HTTP_I_M_A_TEAPOT -> TraktDevicePollResult.Denied
                    // A 429 asks the caller to poll more slowly. The interval stays the caller's
                    // choice, because this method makes only one request.
                    HTTP_TOO_MANY_REQUESTS -> TraktDevicePollResult.SlowDown
                    else -> fail(NetworkErrorMapper.fromHttpCode(response.code()))
                }
            }
        }
    }

    /**
     * Tauscht einen Refresh-Token gegen einen neuen Access-Token. Client-ID, Client-Secret und
     * der `redirect_uri`-Marker stammen aus [credentials] bzw. [OOB_REDIRECT_URI].
     */
    suspend fun refreshToken(
        credentials: TraktAppCredentials,
        refreshToken: String,
    ): AppResult<TraktToken> {
        if (credentials.clientId.isBlank()) return missingClientId()
        return safeNetworkCall(ioDispatcher) {
            api.refreshToken(
                credentials.clientId,
                TraktRefreshRequest(
                    refreshToken = refreshToken,
                    clientId = credentials.clientId,
                    clientSecret = credentials.clientSecret,
                    redirectUri = OOB_REDIRECT_URI,
                    grantType = "refresh_token",
                ),
            ).bodyOrThrow().toToken()
        }
    }

    /**
     * Schickt ein Scrobble an Trakt. [progressPercent] wird auf 0..100 begrenzt; typische Aufrufe:
     * `START` beim Wiedergabestart, `PAUSE` beim Pausieren, `STOP` beim Überspringen
     * bzw. Beenden.
     */
    suspend fun scrobble(
        clientId: String,
        accessToken: String,
        action: TraktScrobbleAction,
        media: TraktMedia,
        progressPercent: Double,
    ): AppResult<TraktScrobbleResult> {
        if (clientId.isBlank()) return missingClientId()
        // Without any id this returns a validation error without making a request.
        if (media.ids.isEmpty) {
            return AppResult.Error(AppError.Validation("Keine Trakt-/IMDb-/TMDB-/TVDB-ID angegeben"))
        }
        return safeNetworkCall(ioDispatcher) {
            // The progress is clamped to 0..100 before it is sent, so out-of-range player
            // positions never reach the request.
            val progress = progressPercent.coerceIn(0.0, 100.0)
            // For ShowEpisode the ids describe the show, and the episode is identified only by
            // season and number.
            val body = when (media) {
                is TraktMedia.Movie -> TraktScrobbleRequest(movie = TraktIdsWrapper(media.ids), progress = progress)
                is TraktMedia.Episode -> TraktScrobbleRequest(episode = TraktEpisodeRef(media.ids), progress = progress)
                is TraktMedia.ShowEpisode -> TraktScrobbleRequest(
                    show = TraktIdsWrapper(media.ids),
                    episode = TraktEpisodeRef(season = media.season, number = media.number),
                    progress = progress,
                )
            }
            val dto = api.scrobble(clientId, bearer(accessToken), action.path, body).bodyOrThrow()
            TraktScrobbleResult(id = dto.id, action = dto.action, progress = dto.progress)
        }
    }

    /**
     * Trägt [media] als "gesehen" ein. Einträge ohne IDs werden verworfen; ist nichts Gültiges
     * übrig, wird kein Request abgesetzt, sondern direkt ein Validierungsfehler geliefert.
     */
    suspend fun addToHistory(
        clientId: String,
        accessToken: String,
        media: List<TraktMedia>,
        watchedAtIso: String? = null,
    ): AppResult<TraktHistoryResult> {
        if (clientId.isBlank()) return missingClientId()
        // Entries without ids are dropped here. Only the remaining entries decide whether a
        // request is sent at all.
        val valid = media.filter { !it.ids.isEmpty }
        if (valid.isEmpty()) {
            return AppResult.Error(AppError.Validation("Keine gültigen Einträge für die History"))
        }
        return safeNetworkCall(ioDispatcher) {
            val body = TraktHistoryRequest(
                movies = valid.filterIsInstance<TraktMedia.Movie>()
                    .map { TraktHistoryItem(ids = it.ids, watchedAt = watchedAtIso) },
                episodes = valid.filterIsInstance<TraktMedia.Episode>()
                    .map { TraktHistoryItem(ids = it.ids, watchedAt = watchedAtIso) },
                // A ShowEpisode carries its show's ids, so it goes under its show and season.
                shows = valid.filterIsInstance<TraktMedia.ShowEpisode>().groupBy { it.ids }
                    .map { (ids, episodes) ->
                        TraktHistoryShow(
                            ids = ids,
                            seasons = episodes.groupBy { it.season }.map { (season, inSeason) ->
                                TraktHistorySeason(season, inSeason.map { TraktHistoryEpisode(it.number, watchedAtIso) })
                            },
                        )
                    },
            )
            val dto = api.addToHistory(clientId, bearer(accessToken), body).bodyOrThrow()
            // Missing added or not_found sections count as 0, so a sparse response still gives a
            // complete result.
            TraktHistoryResult(
                addedMovies = dto.added?.movies ?: 0,
                addedEpisodes = dto.added?.episodes ?: 0,
                notFoundMovies = dto.notFound?.movies?.size ?: 0,
                notFoundEpisodes = dto.notFound?.episodes?.size ?: 0,
            )
        }
    }

    /**
     * `created_at`/`expires_in` der Token-Antwort werden zu einem absoluten `expiresAt`-Zeitstempel
     * in Millisekunden. Fehlt `created_at`, gilt die aktuelle Uhrzeit; fehlt `expires_in`, gilt
     * [DEFAULT_EXPIRES_IN_SEC]. Das `scope`-Feld wird unverändert durchgereicht.
     *
     * Fehlt das Access-Token oder ist es leer, wird statt eines leeren Tokens ein
     * [AppError.Parse] geworfen.
     */
    private fun TraktTokenDto.toToken(): TraktToken {
        val access = accessToken?.takeIf { it.isNotBlank() }
            ?: fail(AppError.Parse(message = "Kein Access-Token erhalten"))
        // The fallback divides the clock's milliseconds down to seconds, so both sides of the sum
        // use the same unit.
        val createdSec = createdAt ?: (clock.nowMs() / MILLIS_PER_SECOND)
        val expiresSec = expiresIn ?: DEFAULT_EXPIRES_IN_SEC
        // Trakt gives seconds and the result holds milliseconds. For example, created_at 1_000 and
        // expires_in 7_776_000 give expiresAtMs 7_777_000_000. A missing refresh token becomes an
        // empty string, not null.
        return TraktToken(
            accessToken = access,
            refreshToken = refreshToken ?: "",
            expiresAtMs = (createdSec + expiresSec) * MILLIS_PER_SECOND,
            scope = scope,
        )
    }

    /**
     * The access token is sent as an Authorization value with the Bearer prefix.
     */
    private fun bearer(accessToken: String) = "Bearer $accessToken"

    private fun <T> missingClientId(): AppResult<T> = AppResult.Error(
        AppError.Validation("Keine Trakt-Client-ID hinterlegt"),
    )

    companion object {
        const val DEFAULT_BASE_URL = "https://api.trakt.tv/"
        const val DEFAULT_VERIFICATION_URL = "https://trakt.tv/activate"
        private const val MILLIS_PER_SECOND = 1000L
        private const val DEFAULT_EXPIRES_IN_SEC = 7_776_000L // 90 Tage, falls expires_in fehlt
        // The device flow has no redirect target, so the refresh request carries the OAuth
        // out-of-band marker.
        private const val OOB_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob"

        private const val HTTP_BAD_REQUEST = 400
        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_CONFLICT = 409
        private const val HTTP_GONE = 410
        private const val HTTP_I_M_A_TEAPOT = 418
        private const val HTTP_TOO_MANY_REQUESTS = 429
    }
}
