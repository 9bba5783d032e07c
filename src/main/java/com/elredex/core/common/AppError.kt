/*
 * Turns failures into errors the user can be shown: every variant carries a display message and,
 * where known, the cause. Network can also carry the redirect policy's reason, and Http carries
 * the status code. from() sorts a caught Throwable into one of three variants, and its fixed
 * messages and several defaults are German text.
 */
package com.elredex.core.common

import java.io.IOException
import java.io.InterruptedIOException

/** An error shown to the user: a message that is safe to display, and the cause where known. */
sealed class AppError(open val message: String, open val cause: Throwable? = null) {
    data class Network(
        override val message: String,
        override val cause: Throwable? = null,
        val reason: NetworkReason? = null,
    ) : AppError(message, cause)

    data class Timeout(override val message: String) : AppError(message)
    data class Unauthorized(override val message: String = "Nicht autorisiert") : AppError(message)
    data class NotFound(override val message: String = "Nicht gefunden") : AppError(message)
    data class Http(val code: Int, override val message: String) : AppError(message)
    data class Validation(override val message: String) : AppError(message)
    data class Parse(override val message: String, override val cause: Throwable? = null) : AppError(message, cause)
    data class Unknown(override val message: String) : AppError(message)

    companion object {
        /**
         * InterruptedIOException is a subclass of IOException, so it must be tested first or every
         * timeout would become a network error. A null message falls back to the class's simple
         * name.
         */
        fun from(t: Throwable): AppError = when (t) {
            is InterruptedIOException -> Timeout("Zeitüberschreitung")
            is IOException -> Network("Netzwerkfehler: ${t.message ?: t.javaClass.simpleName}", t)
            else -> Unknown(t.message ?: t.javaClass.simpleName)
        }
    }
}
