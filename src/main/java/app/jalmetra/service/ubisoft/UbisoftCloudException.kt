package app.jalmetra.service.ubisoft

/**
 * The cause is kept so the underlying failure stays in the stack trace.
 */
internal class UbisoftCloudException(
    message: String,
    // status code reported with the failure; 0 = no status
    val httpStatus: Int = 0,
    cause: Throwable? = null,
) : Exception(message, cause)
