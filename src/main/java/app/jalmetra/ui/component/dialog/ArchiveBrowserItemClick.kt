package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState

/**
 * Row click: in multi-select mode a file is toggled in the selection, a folder is opened,
 * otherwise the file's path is passed to [onSelect].
 */
internal class ArchiveBrowserItemClick(
  private val multiSelect: Boolean,
  private val item: ArchiveBrowserItem,
  private val onSelect: ((String) -> Unit)?,
  private val selected: MutableState<Set<String>>,
  private val currentPath: MutableState<String>,
) : Function0<Unit> {
  override operator fun invoke() {
    // Multi-select only changes how files behave; folders still open when multi-select is on.
    if (multiSelect && !item.directory) {
      toggleSelection(selected, item.path)
    } else if (item.directory) {
      currentPath.value = item.path
    } else {
      // When onSelect is null, a file click in single-select mode does nothing.
      onSelect?.invoke(item.path)
    }
  }
}
