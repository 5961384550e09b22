/*
 * Row content held as an object: invoking it inside a RowScope shows the resolved root's label as
 * a single line of text.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.jalmetra.mods.ResolvedModTargetRoot

class ContainerDestinationRootLabel {
    private val root: ResolvedModTargetRoot

    constructor(root: ResolvedModTargetRoot) {
        this.root = root
    }

    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = root.label, maxLines = 1)
    }
}
