/*
 * Wraps a call's outcome as parsed data, an HTTP status with its message, or a caught exception.
 */
package app.jalmetra.api

sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class HttpError(val code: Int, val message: String) : ApiResult<Nothing>()
    data class NetworkError(val exception: Exception) : ApiResult<Nothing>()
}
