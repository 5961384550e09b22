package app.jalmetra.service.rockstar

/**
 * The compression failures set neither code nor httpStatus, which stays 0.
 */
internal class RockstarCloudException(
    message: String,
    // The server's error code behind a failure, when there is one.
    val code: String? = null,
    val httpStatus: Int = 0,
    cause: Throwable? = null,
) : Exception(message, cause)
