package app.jalmetra.ui.screen.support

/**
 * Returns the given flag unchanged.
 */
private suspend fun passThroughBoolean(value: Boolean) = value
