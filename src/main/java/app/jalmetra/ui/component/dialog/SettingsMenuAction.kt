package app.jalmetra.ui.component.dialog

/** One action of a [SettingsActionCategory]: its [title], an optional [subtitle], and what it does. */
data class SettingsMenuAction(
    val title: String,
    val subtitle: String? = null,
    val onClick: () -> Unit,
)
