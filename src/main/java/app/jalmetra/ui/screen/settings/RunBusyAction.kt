/*
 * Returns the block's optional message unchanged, and exceptions reach the caller.
 */
package app.jalmetra.ui.screen.settings

suspend fun runBusy(block: suspend () -> String?): String? = block()
