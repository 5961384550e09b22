/*
 * Returns its Boolean argument unchanged, and only this file can call it.
 */
package app.jalmetra.ui.component.dialog

private suspend fun signInFlagCollector(value: Boolean) = value
