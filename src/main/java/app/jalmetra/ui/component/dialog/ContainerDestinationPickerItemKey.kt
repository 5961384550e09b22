/*
 * Turns a per-root key function into an index lambda that returns the key of items[index].
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ResolvedModTargetRoot

class ContainerDestinationPickerItemKey(
    private val key: (ResolvedModTargetRoot) -> Any,
    private val items: List<ResolvedModTargetRoot>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
