/*
 * Wraps a suspending identity check: it returns its Boolean argument unchanged.
 */
package app.jalmetra.ui.screen.library

internal class LibraryScreenContentBooleanLambda : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean {
        return value
    }
}
