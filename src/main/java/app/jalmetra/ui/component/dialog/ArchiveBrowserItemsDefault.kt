package app.jalmetra.ui.component.dialog

// Default per-item lambda of the archive browser's item list; always returns null.
internal object ArchiveBrowserItemsDefault : (ArchiveBrowserItem) -> String? {
  /**
   * The item is ignored; every item maps to null.
   */
  override fun invoke(it: ArchiveBrowserItem): String? = null
}
