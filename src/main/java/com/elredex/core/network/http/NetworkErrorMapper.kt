/*
 * Translates failures from HTTP calls into AppError values. Status codes go through fromHttpCode.
 * fromThrowable dispatches on the exception type and sends exceptions that carry a status back to
 * fromHttpCode. The order of the branches matters because `when` takes the first matching type:
 * SocketTimeoutException, UnknownHostException, ConnectException, SSLException and
 * InterruptedIOException are all IOExceptions, so they must come before the generic IOException
 * branch.
 */
package com.elredex.core.network.http

import com.elredex.core.common.AppError

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import kotlinx.serialization.SerializationException

import retrofit2.HttpException

object NetworkErrorMapper {

    /**
     * For example, 403 yields Unauthorized and 500 yields Http(500, "HTTP-Fehler 500").
     */
    fun fromHttpCode(code: Int): AppError = when (code) {
        // 401 and 403 collapse into the same error, so callers cannot tell a missing login from a
        // refused one.
        401, 403 -> AppError.Unauthorized()
        404 -> AppError.NotFound()
        else -> AppError.Http(code, "HTTP-Fehler $code")
    }

    /**
     * Mappt jeden [Throwable] auf eine [AppError]; Nachrichten aus Exceptions werden
     * vorher über [UrlRedactor] redigiert.
     */
    fun fromThrowable(t: Throwable): AppError = when (t) {
        is AppErrorException -> t.error
        is HttpStatusException -> fromHttpCode(t.code)
        is HttpException -> fromHttpCode(t.code())
        is InsecureRedirectException ->
            AppError.Network(InsecureRedirectException.MESSAGE, reason = t.reason)
        is SocketTimeoutException -> AppError.Timeout("Zeitüberschreitung bei der Verbindung")
        is UnknownHostException -> AppError.Network("Server nicht erreichbar")
        is ConnectException -> AppError.Network("Verbindung abgelehnt")
        is SSLException -> AppError.Network("TLS-Fehler: ${UrlRedactor.redact(t.message)}")
        is InterruptedIOException -> AppError.Timeout("Zeitüberschreitung")
        is IOException -> AppError.Network("Netzwerkfehler: ${UrlRedactor.redact(t.message)}")
        is SerializationException -> AppError.Parse("Antwort des Servers konnte nicht gelesen werden")
        is IllegalArgumentException -> AppError.Validation(UrlRedactor.redact(t.message ?: "Ungültige Eingabe"))
        else -> AppError.Unknown(UrlRedactor.redact(t.message ?: t.javaClass.simpleName))
    }
}
