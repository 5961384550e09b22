package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ResolvedModTargetRoot

// Default content type: every item gets null.
object ContainerDestinationPickerNoKey : (ResolvedModTargetRoot) -> Any? {
    /**
     * All rows share one content type, so any row can reuse another.
     */
    override fun invoke(item: ResolvedModTargetRoot): Any? = null
}
