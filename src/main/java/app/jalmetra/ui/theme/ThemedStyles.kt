/*
 * Bundles header, footer and focus styles; the switch style may be null.
 */
package app.jalmetra.ui.theme

class ThemedStyles(
    val header: ThemedBarStyle,
    val footer: ThemedBarStyle,
    val focus: ThemedFocusStyle,
    val switch: ThemedSwitchStyle?,
)
