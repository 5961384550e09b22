package app.jalmetra.api

sealed class ApiResult {
    /**
     * Payload of a successful call; upload puts a CodeMapResponse here.
     */
    data class Success(val data: Any?) : ApiResult()
    data class HttpError(val code: Int, val message: String) : ApiResult()
    /**
     * Also carries non-IO failures, such as an unparseable success body.
     */
    data class NetworkError(val exception: Exception) : ApiResult()
}
