package com.elredex.core.network.http

import com.elredex.core.common.AppError

import retrofit2.Response

/**
 * Erzwingt einen erfolgreichen, nicht-leeren Body. Bei HTTP-Fehler/leerem Body wird
 * ein neutraler [AppError] geworfen — die Server-Error-Bodies werden nie weitergereicht.
 */
fun <T : Any> Response<T>.bodyOrThrow(): T {
    if (!isSuccessful) {
        // The error body is closed unread, which releases its connection and keeps server text out
        // of the error.
        errorBody()?.close()
        fail(NetworkErrorMapper.fromHttpCode(code()))
    }
    // A successful response without a body, such as 204, is reported as a parse error.
    return body() ?: fail(AppError.Parse("Leere Antwort"))
}
