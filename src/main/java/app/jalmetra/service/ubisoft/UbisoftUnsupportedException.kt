package app.jalmetra.service.ubisoft

/**
 * Thrown when the thing being asked of the library is a game shape this client does not support.
 */
class UbisoftUnsupportedException(message: String) : Exception(message)
