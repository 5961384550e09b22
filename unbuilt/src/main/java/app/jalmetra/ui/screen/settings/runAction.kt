/*
 * Invokes the given suspending block once, in the caller's coroutine.
 */
package app.jalmetra.ui.screen.settings

internal suspend fun runAction(block: suspend () -> Unit) {
    block()
}
