package com.elredex.core.network.http

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Führt [block] auf [dispatcher] aus und liefert ein [AppResult]. [CancellationException]
 * wird weitergeworfen, alle anderen Fehler werden über [NetworkErrorMapper] gemappt.
 */
suspend fun <T> safeNetworkCall(
    dispatcher: CoroutineDispatcher,
    block: suspend CoroutineScope.() -> T,
): AppResult<T> = withContext(dispatcher) {
    try {
        AppResult.Success(block())
    } catch (ce: CancellationException) {
        // Cancellation must be rethrown so the coroutine really stops. Otherwise the catch-all
        // below would turn it into an ordinary error result.
        throw ce
    } catch (t: Throwable) {
        // Every other Throwable, including Errors, ends up as an AppError.
        AppResult.Error(NetworkErrorMapper.fromThrowable(t))
    }
}

/** Wirft eine [AppErrorException] mit [error]. */
fun fail(error: AppError): Nothing = throw AppErrorException(error)
