package com.elredex.core.data.trakt

import com.elredex.core.common.AppResult
import com.elredex.core.common.time.Clock
import com.elredex.core.datastore.SecureStorage
import com.elredex.core.datastore.TraktTokens
import com.elredex.core.network.trakt.TraktClient
import com.elredex.core.network.trakt.TraktDevicePollResult
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Verwaltet die Trakt-Verbindung: die selbst angelegten App-Zugangsdaten (Client-ID/Geheimnis) und
 * den Konto-Token. Der Geräte-Code-Flow läuft vollständig hier.
 */
@Singleton
class TraktRepository @Inject constructor(
    private val secureStorage: SecureStorage,
    private val traktClient: TraktClient,
    private val clock: Clock,
) {
    /** Ist ein Trakt-Konto verbunden? */
    val connected: Flow<Boolean> = secureStorage.traktConnected

    /** Sind App-eigene Client-ID/Geheimnis gespeichert? */
    val configured: Flow<Boolean> = secureStorage.traktConfigured

    /** Speichert die App-eigenen Trakt-Zugangsdaten. */
    suspend fun saveClient(clientId: String, clientSecret: String) {
        secureStorage.setTraktClient(clientId, clientSecret)
    }

    /** Trennt Trakt: löscht den Konto-Token. Client-ID/Geheimnis bleiben für eine erneute Verbindung erhalten. */
    suspend fun disconnect() {
        secureStorage.setTraktTokens(null)
    }

    /**
     * Startet die Geräte-Verbindung. Erwartet gespeicherte Zugangsdaten. Emittiert
     * [TraktLoginState.AwaitingUser] (Code + URL anzeigen), fragt dann im Abstand `interval` den
     * Token ab (berücksichtigt `slow_down`, bricht bei Ablauf/Ablehnung ab) und emittiert
     * dann [TraktLoginState.Connected].
     */
    fun login(): Flow<TraktLoginState> = flow {
        val client = secureStorage.traktClient()
        // Without saved credentials, no device code is requested.
        if (client == null) {
            emit(TraktLoginState.Failed("Bitte zuerst Client-ID und Client-Secret eintragen"))
            return@flow
        }
        val (clientId, clientSecret) = client
        val code = when (val r = traktClient.requestDeviceCode(clientId)) {
            is AppResult.Success -> r.data
            is AppResult.Error -> {
                emit(TraktLoginState.Failed(r.error.message))
                return@flow
            }
        }
        emit(TraktLoginState.AwaitingUser(code.userCode, code.verificationUrl))

        // A reported interval of 0 or less is raised to 1 s, so polling never runs without a
        // pause. An interval of 5 becomes 5000 ms.
        var intervalMs = code.intervalSec.coerceAtLeast(1) * 1000L
        // The deadline is fixed once from the code's lifetime. An expiry of 600 s ends polling
        // 600000 ms after this point, however many rounds ran.
        val deadline = clock.nowMs() + code.expiresInSec * 1000L
        while (true) {
            if (clock.nowMs() >= deadline) {
                emit(TraktLoginState.Failed("Code abgelaufen – bitte erneut versuchen"))
                return@flow
            }
            // Waiting comes before the request, so the first poll happens one interval after the
            // code is shown.
            delay(intervalMs)
            // A failed poll request does not end the flow. Only the deadline stops retries after
            // repeated errors.
            val poll = (traktClient.pollDeviceToken(clientId, clientSecret, code.deviceCode)
                as? AppResult.Success)?.data ?: continue // Fehler: in der nächsten Runde erneut versuchen.
            when (poll) {
                is TraktDevicePollResult.Authorized -> {
                    val token = poll.token
                    // The token is stored before Connected is emitted, so anything reacting to
                    // Connected finds it saved.
                    secureStorage.setTraktTokens(
                        TraktTokens(
                            accessToken = token.accessToken,
                            refreshToken = token.refreshToken,
                            expiresAtMs = token.expiresAtMs,
                        ),
                    )
                    emit(TraktLoginState.Connected)
                    return@flow
                }
                TraktDevicePollResult.Pending -> Unit                  // noch warten (Nutzer hat noch nicht autorisiert)
                // The increase is kept for all later rounds. For example, 5000 ms becomes 6000 ms,
                // and a second slow_down makes it 7000 ms.
                TraktDevicePollResult.SlowDown -> intervalMs += 1000L  // Trakt verlangt langsameres Polling
                TraktDevicePollResult.Denied -> {
                    emit(TraktLoginState.Failed("Anmeldung wurde abgelehnt"))
                    return@flow
                }
                else -> {                                              // sonstige Ergebnisse, z. B. abgelaufen
                    emit(TraktLoginState.Failed("Code abgelaufen oder ungültig – bitte erneut versuchen"))
                    return@flow
                }
            }
        }
    }
}
