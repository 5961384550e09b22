/*
 * An exception that carries a message and an optional cause, which defaults to null.
 */
package app.jalmetra.service.ea

class EaCloudSyncException(message: String, cause: Throwable? = null) : Exception(message, cause)
