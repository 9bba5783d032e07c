package com.elredex.core.data.sync

import com.elredex.core.common.AppError
import com.elredex.core.common.NetworkReason
import com.elredex.core.common.crash.SensitiveDataRedactor
import com.elredex.core.data.R
import com.elredex.core.network.http.InsecureRedirectException

/**
 * Art eines Synchronisierungsfehlers; der anzuzeigende Text kommt ueber [messageRes].
 */
enum class SyncFailureKind {
    /**
     * Reached from a Validation error whose message is CODE_CREDENTIALS_MISSING.
     */
    CREDENTIALS_MISSING,
    /**
     * of(AppError) never yields this kind or EMPTY_PLAYLIST_KEPT. They arrive through exceptions
     * that carry a kind.
     */
    PLEX_TOKEN_MISSING,
    NOT_A_PLAYLIST,
    EMPTY_PLAYLIST_KEPT,
    /** Weiterleitung auf eine unsichere Verbindung. */
    INSECURE_REDIRECT,
    /** Zu viele Weiterleitungen. */
    TOO_MANY_REDIRECTS,
    UNAUTHORIZED,
    NOT_FOUND,
    INVALID_ADDRESS,
    FILE_UNREADABLE,
    EMPTY_RESPONSE,
    /** Sonstige HTTP-Antwort; der Statuscode steht im Detail. */
    HTTP_ERROR,
    /** Antwort kam nicht rechtzeitig. */
    TIMEOUT,
    UNREACHABLE,
    /** Netzwerkfehler; das Detail traegt die redigierte Meldung. */
    NETWORK,
    /** Antwort liess sich nicht lesen. */
    PARSE,
    /** Rest; das Detail traegt die redigierte Meldung. */
    OTHER;

    /** Ob zu diesem Fehler ein Detail angezeigt wird. */
    val usesDetail: Boolean get() = this == HTTP_ERROR || this == NETWORK || this == OTHER

    /**
     * The when is exhaustive, so every new constant needs a string resource here before it
     * compiles.
     */
    fun messageRes(): Int = when (this) {
        CREDENTIALS_MISSING -> R.string.sync_failure_credentials_missing
        PLEX_TOKEN_MISSING -> R.string.sync_failure_plex_token_missing
        NOT_A_PLAYLIST -> R.string.sync_failure_not_a_playlist
        EMPTY_PLAYLIST_KEPT -> R.string.sync_failure_empty_playlist_kept
        INSECURE_REDIRECT -> R.string.sync_failure_insecure_redirect
        TOO_MANY_REDIRECTS -> R.string.sync_failure_too_many_redirects
        UNAUTHORIZED -> R.string.sync_failure_unauthorized
        NOT_FOUND -> R.string.sync_failure_not_found
        INVALID_ADDRESS -> R.string.sync_failure_invalid_address
        FILE_UNREADABLE -> R.string.sync_failure_file_unreadable
        EMPTY_RESPONSE -> R.string.sync_failure_empty_response
        HTTP_ERROR -> R.string.sync_failure_http
        TIMEOUT -> R.string.sync_failure_timeout
        UNREACHABLE -> R.string.sync_failure_unreachable
        NETWORK -> R.string.sync_failure_network
        PARSE -> R.string.sync_failure_parse
        OTHER -> R.string.sync_failure_other
    }

    /**
     * Known sync exceptions keep their own kind. Any other Throwable is converted to an AppError
     * first and mapped by the AppError overload. An HTTP detail is the status code as text, for
     * example "404".
     */
    companion object {
        /** Validierungscode, der zu [CREDENTIALS_MISSING] fuehrt. */
        const val CODE_CREDENTIALS_MISSING = "credentials_missing"

        /** Ordnet einen [AppError] einer Fehlerart zu, samt optionalem Detail. */
        fun of(error: AppError): Pair<SyncFailureKind, String?> = when (error) {
            is AppError.Validation -> when (error.message) {
                CODE_CREDENTIALS_MISSING -> CREDENTIALS_MISSING to null
                PlaylistPlausibility.NOT_A_PLAYLIST_CODE -> NOT_A_PLAYLIST to null
                PlaylistPlausibility.INVALID_ADDRESS_CODE -> INVALID_ADDRESS to null
                // Unbekannte Meldungen koennen sensible Daten enthalten und gehen redigiert weiter.
                else -> OTHER to SensitiveDataRedactor.redact(error.message)
            }
            is AppError.Parse -> PARSE to null
            is AppError.Http -> HTTP_ERROR to error.code.toString()
            is AppError.Timeout -> TIMEOUT to null
            is AppError.Unauthorized -> UNAUTHORIZED to null
            is AppError.NotFound -> NOT_FOUND to null
            is AppError.Network -> when (error.reason) {
                // Redirect problems map to their own kinds without a detail. Only a Network error
                // without a reason carries its redacted message.
                NetworkReason.INSECURE_REDIRECT -> INSECURE_REDIRECT to null
                NetworkReason.TOO_MANY_REDIRECTS -> TOO_MANY_REDIRECTS to null
                null -> NETWORK to SensitiveDataRedactor.redact(error.message)
            }
            else -> OTHER to SensitiveDataRedactor.redact(error.message)
        }

        /** Ordnet eine Ausnahme einer Fehlerart zu, samt optionalem Detail. */
        fun of(e: Throwable): Pair<SyncFailureKind, String?> = when (e) {
            is SourceSyncRepository.SyncException -> e.kind to e.detail
            is PlaylistRejectedException -> e.kind to null
            is InsecureRedirectException -> (
                if (e.reason == NetworkReason.TOO_MANY_REDIRECTS) TOO_MANY_REDIRECTS
                else INSECURE_REDIRECT
            ) to null
            else -> of(HttpStreams.toAppError(e))
        }
    }
}
