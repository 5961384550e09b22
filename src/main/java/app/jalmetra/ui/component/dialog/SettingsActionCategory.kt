package app.jalmetra.ui.component.dialog

/**
 * A group of related actions shown under a [header].
 */
data class SettingsActionCategory(
    val header: String,
    val actions: List<SettingsMenuAction>,
)
