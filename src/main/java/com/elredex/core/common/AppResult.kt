/*
 * Wraps an outcome as Success with data or as Error with an AppError; getOrNull drops the error
 * and returns null.
 */
package com.elredex.core.common

/** Result of an operation that can fail with an [AppError]. */
sealed class AppResult<out T> {
    data class Success<T>(val data: T) : AppResult<T>()
    data class Error(val error: AppError) : AppResult<Nothing>()

    val isSuccess: Boolean get() = this is Success

    fun getOrNull(): T? = (this as? Success)?.data
}
