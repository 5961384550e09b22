package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState

/**
 * Checked-change callback of a row: toggles [item] in [selected]; the new checked value
 * itself is not used.
 */
internal class ArchiveBrowserItemToggle(
  private val item: ArchiveBrowserItem,
  private val selected: MutableState<Set<String>>,
) : Function1<Boolean, Unit> {
  override operator fun invoke(checked: Boolean) {
    // The current membership is flipped rather than set from checked. This keeps it consistent
    // with the row click, which calls the same toggle.
    toggleSelection(selected, item.path)
  }
}
