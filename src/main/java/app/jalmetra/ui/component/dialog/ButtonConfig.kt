/*
 * Pairs a button label with an integer key code, visible only in this file.
 */
package app.jalmetra.ui.component.dialog

private data class ButtonConfig(
    val label: String,
    val keyCode: Int,
)
