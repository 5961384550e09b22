package app.jalmetra.ui.component.dialog

/**
 * Every available action starts selected; onConfirm gets the chosen set.
 */
private data class SectionAction(
    val title: String,
    val available: Set<MissingAction>,
    val selected: Set<MissingAction> = available,
    val confirmLabel: String,
    val onConfirm: (Set<MissingAction>) -> Unit,
)
