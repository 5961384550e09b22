/*
 * Turns a per-root content-type function into an index lambda by looking up items at that index.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ResolvedModTargetRoot

class ContainerDestinationPickerContentType(
    private val contentType: (ResolvedModTargetRoot) -> Any?,
    private val items: List<ResolvedModTargetRoot>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
