/*
 * Runs a suspending block in the caller's context, and its exceptions propagate.
 */
package app.jalmetra.ui.screen.settings

suspend fun runAction(block: suspend () -> Unit) {
    block()
}
