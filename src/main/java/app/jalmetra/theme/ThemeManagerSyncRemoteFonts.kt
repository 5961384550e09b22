/*
 * A suspend check that returns the inverse of its boolean argument.
 */
package app.jalmetra.theme

val syncRemoteFontsCheck: suspend (Boolean) -> Boolean = { checked -> !checked }
