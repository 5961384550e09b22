/*
 * Renders the filter chip for the mine-only filter. It shows as selected whenever state.mineOnly
 * is set and hands each click to onMineToggle.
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
import app.jalmetra.ui.component.focusOutline

internal class CommunityThemesTabMineChip(
    private val state: CommunityState,
    private val onMineToggle: () -> Unit,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        // Rightward focus is cancelled, so directional navigation stops at this chip instead of
        // moving past it.
        FilterChip(
            selected = state.mineOnly,
            onClick = onMineToggle,
            label = mineLabel,
            modifier = Modifier
                .focusProperties { right = FocusRequester.Cancel }
                .focusOutline(shape = RoundedCornerShape(8.dp)),
        )
    }
}
