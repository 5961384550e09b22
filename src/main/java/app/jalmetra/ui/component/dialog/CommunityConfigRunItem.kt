/*
 * Renders one community config run row in a lazy list, followed by a divider, and wires clicks to
 * update the shared selected run.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.jalmetra.api.CommunityConfigRun

internal class CommunityConfigRunItem(
    private val items: List<CommunityConfigRun>,
    private val selectedRun: MutableState<CommunityConfigRun?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val run = items[index]
        // The click action is remembered per run and selection holder, so recompositions reuse it
        // until either changes.
        CommunityConfigListItem(run = run, onClick = remember(selectedRun, run) { SelectRunAction(run, selectedRun) })
        HorizontalDivider()
    }
}
