/*
 * Pairs one head theme option with its list of attached theme options.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeOption

internal data class OptionGroup(
    val head: ThemeOption,
    val attached: List<ThemeOption>
)
