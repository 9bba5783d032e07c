package com.elredex.core.data.sync

import com.elredex.core.common.AppError
import com.elredex.core.common.crash.SensitiveDataRedactor
import com.elredex.core.model.UserAgents
import com.elredex.core.network.http.InsecureRedirectException
import com.elredex.core.network.http.NetworkErrorMapper
import java.io.IOException
import java.io.InputStream
import javax.inject.Inject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Öffnet [InputStream]s: bei `http(s)://` mit dem [OkHttpClient] (inkl.
 * User-Agent-Fallback), ansonsten über den übergebenen lokalen Öffner.
 */
class HttpStreams @Inject constructor(private val client: OkHttpClient) {

    /**
     * Führt [block] mit dem Stream aus; liegt er online, werden Body und Antwort nach
     * dem Block geschlossen. Liefert der lokale Öffner keinen Stream, wird
     * [SourceSyncRepository.SyncException] mit [SyncFailureKind.FILE_UNREADABLE] geworfen.
     */
    inline fun <R> open(
        url: String,
        userAgent: String?,
        localOpener: (String) -> InputStream?,
        block: (InputStream) -> R,
    ): R {
        return if (url.startsWith("http://", ignoreCase = true) ||
            url.startsWith("https://", ignoreCase = true)
        ) {
            // The response is closed only after the body stream, including when block throws.
            execute(url, UserAgents.parse(userAgent)).use { response ->
                response.body.byteStream().use(block)
            }
        } else {
            (localOpener(url)
                ?: throw SourceSyncRepository.SyncException(SyncFailureKind.FILE_UNREADABLE))
                .use(block)
        }
    }

    /**
     * GET mit Fallback über die UA-Reihenfolge: endet ein Versuch mit einem Code aus
     * [UserAgents.SYNC_RETRY_CODES], wird die nächste UA versucht. Andere Fehlercodes
     * oder ein Fehler beim letzten Kandidaten brechen sofort ab.
     *
     * Die Verbindung bleibt offen — der Aufrufer hat die Antwort zu schließen
     * ([HttpStreams.open] erledigt das über use).
     *
     * @throws HttpStatusException bei Fehlern, die keine UA-Retry-Chance haben.
     */
    fun execute(url: String, userAgents: List<String?>): Response {
        // An empty list becomes one null candidate, so exactly one request without a User-Agent
        // header is sent and the loop always runs at least once.
        val candidates = userAgents.ifEmpty { listOf<String?>(null) }
        candidates.forEachIndexed { index, userAgent ->
            val request = Request.Builder()
                .url(url)
                .apply { if (userAgent != null) header("User-Agent", userAgent) }
                .build()
            val response = newCall(request)
            // A successful response is returned still open.
            if (response.isSuccessful) return response
            val code = response.code
            // The failed response is closed before the next attempt or the throw, so no connection
            // stays open. The code was read before closing.
            response.close()
            // The last candidate always throws with its real code, even a retryable one. With
            // three user agents, a retry code at index 2 ends the loop instead of trying another.
            if (code !in UserAgents.SYNC_RETRY_CODES || index >= candidates.lastIndex) {
                throw HttpStatusException(code)
            }
        }
        throw HttpStatusException(0) // nicht erreichbar: die Kandidatenliste ist nie leer
    }

    /** Führt den Request aus. */
    fun newCall(request: Request): Response =
        client.newCall(request).execute()

    /**
     * HTTP-Statusfehler bei der Quell-Synchronisation; trägt den Code, aus dem
     * [toAppError] die passende [AppError] baut.
     */
    class HttpStatusException(val code: Int) : IOException("HTTP $code")

    companion object {
        /**
         * Übersetzt einen Sync-Fehler in den Fehlercode der UI: 401/403 →
         * [AppError.Unauthorized], 404 → klare 404-Meldung, übrige HTTP-Fehler →
         * Fehler mit Statuscode, eine abgewiesene Weiterleitung → [AppError.Network] mit
         * ihrem Grund. Alles andere geht an [AppError.from].
         */
        fun toAppError(e: Throwable): AppError = when (e) {
            is HttpStatusException -> when (e.code) {
                401, 403 -> AppError.Unauthorized()
                404 -> AppError.NotFound("Datei nicht gefunden (HTTP 404)")
                else -> AppError.Http(e.code, "Server-Fehler (HTTP ${e.code})")
            }
            is InsecureRedirectException -> NetworkErrorMapper.fromThrowable(e)
            else -> AppError.from(e)
        }

        /**
         * UI-Beschreibung für Sync-/Downloadfehler: die Meldung aus [toAppError],
         * anschließend zentral redigiert.
         */
        fun describe(e: Throwable): String =
            SensitiveDataRedactor.redact(toAppError(e).message)
    }
}
