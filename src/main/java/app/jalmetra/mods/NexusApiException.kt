/*
 * An IOException for Nexus API failures, with optional status code, remaining hourly and daily
 * counts, and a reason.
 */
package app.jalmetra.mods

import java.io.IOException

class NexusApiException(
    message: String,
    val statusCode: Int? = null,
    val hourlyRemaining: Int? = null,
    val dailyRemaining: Int? = null,
    val reason: NexusApiErrorReason = NexusApiErrorReason.OTHER,
    cause: Throwable? = null,
) : IOException(message, cause)
