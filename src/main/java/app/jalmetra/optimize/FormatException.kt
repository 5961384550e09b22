/*
 * Exception type that carries only a message and never a cause.
 */
package app.jalmetra.optimize

class FormatException(message: String) : Exception(message)
