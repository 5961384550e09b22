/*
 * Renders the filter chip for newest-first sorting. It shows as selected only when state.sort is
 * NEW, and a click calls onSortChange(NEW).
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import app.jalmetra.theme.CommunitySort
import app.jalmetra.ui.component.focusOutline

internal class CommunityThemesTabNewChip(
    private val state: CommunityState,
    private val onSortChange: (CommunitySort) -> Unit,
    private val signedIn: Boolean,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        FilterChip(
            selected = state.sort == CommunitySort.NEW,
            onClick = { onSortChange(CommunitySort.NEW) },
            label = newSortLabel,
            modifier = Modifier
                .focusProperties {
                    // When signedIn is false, rightward focus is cancelled so navigation stops at
                    // this chip. When it is true, the default rightward move is kept.
                    if (!signedIn) right = FocusRequester.Cancel
                }
                .focusOutline(shape = RoundedCornerShape(8.dp)),
        )
    }
}
