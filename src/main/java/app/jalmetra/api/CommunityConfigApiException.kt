/*
 * Signals a failed community config request, optionally with an HTTP status code.
 */
package app.jalmetra.api

import java.io.IOException

class CommunityConfigApiException(
    message: String,
    private val statusCode: Int? = null,
    cause: Throwable? = null,
) : IOException(message, cause)
