package app.jalmetra.mods

import java.io.IOException

/**
 * Signals that a fresh local mod source must be provided.
 */
internal class LocalModSourceRequiredException(
    message: String,
) : IOException(message)
