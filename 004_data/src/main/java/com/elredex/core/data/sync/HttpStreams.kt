package com.elredex.core.data.sync

import java.io.IOException
import java.io.InputStream
import javax.inject.Inject
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Öffnet Quell-URLs per HTTP-GET oder, bei Nicht-HTTP-URLs, über den lokalen Opener.
 * Der Stream wird an [block] übergeben und danach geschlossen.
 */
class HttpStreams @Inject constructor(
    private val client: OkHttpClient,
) {
    /**
     * Inline, so block may return from the caller; the stream is closed when block ends, so block
     * must not keep it.
     */
    inline fun <R> open(
        url: String,
        userAgent: String?,
        localOpener: (String) -> InputStream?,
        block: (InputStream) -> R,
    ): R {
        // The scheme check ignores case; every other URL goes to localOpener.
        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) {
            // A null stream from localOpener fails as FILE_UNREADABLE.
            return (localOpener(url)
                ?: throw SourceSyncRepository.SyncException(SyncFailureKind.FILE_UNREADABLE)
                ).use(block)
        }
        val builder = Request.Builder().url(url)
        userAgent?.let { builder.header("User-Agent", it) }
        // The response is closed on every path; a non-2xx code throws before the body is read.
        return newCall(builder.build()).use { response ->
            if (!response.isSuccessful) throw HttpStatusException(response.code)
            response.body.byteStream().use(block)
        }
    }

    /** Führt den Request synchron aus; wird von [open] genutzt. */
    @PublishedApi
    internal fun newCall(request: Request): Response = client.newCall(request).execute()

    class HttpStatusException(val code: Int) : IOException("HTTP $code")

    companion object {
        /** Mappt einen Lade-/Netzwerkfehler auf einen AppError. */
        fun toAppError(e: Throwable): com.elredex.core.common.AppError = when (e) {
            is HttpStatusException -> when (e.code) {
                // Both 401 and 403 map to Unauthorized.
                401, 403 -> com.elredex.core.common.AppError.Unauthorized()
                404 -> com.elredex.core.common.AppError.NotFound("Datei nicht gefunden (HTTP 404)")
                else -> com.elredex.core.common.AppError.Http(
                    e.code,
                    "Server-Fehler (HTTP ${e.code})",
                )
            }
            else -> com.elredex.core.common.AppError.from(e)
        }

        /** Fehlertext aus [toAppError], durch den SensitiveDataRedactor bereinigt. */
        fun describe(e: Throwable): String =
            com.elredex.core.common.crash.SensitiveDataRedactor.redact(toAppError(e).message)
    }
}
