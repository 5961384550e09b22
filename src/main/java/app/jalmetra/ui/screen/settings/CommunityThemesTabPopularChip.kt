/*
 * Renders the filter chip for popular sorting. It shows as selected when state.sort equals POPULAR
 * and calls onSortChange(POPULAR) on click.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalmetra.theme.CommunitySort
import app.jalmetra.ui.component.focusOutline

internal class CommunityThemesTabPopularChip(
    private val state: CommunityState,
    private val onSortChange: (CommunitySort) -> Unit,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        // Unlike the other chips it sets no focusProperties, so directional focus follows the
        // default rules and only the outline shape is added.
        FilterChip(
            selected = state.sort == CommunitySort.POPULAR,
            onClick = { onSortChange(CommunitySort.POPULAR) },
            label = popularSortLabel,
            modifier = Modifier.focusOutline(shape = RoundedCornerShape(8.dp)),
        )
    }
}
