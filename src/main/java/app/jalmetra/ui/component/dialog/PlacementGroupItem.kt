/*
 * Draws one group header in a lazy list: a full-width Surface in the theme's surfaceVariant colour
 * that wraps PlacementGroupContent for this group and its rows.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class PlacementGroupItem(
    private val group: PlacementReviewCategory,
    private val groupRows: List<PlacementReviewRow>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Full width so the tinted background spans the whole list row rather than only its
        // content.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            PlacementGroupContent(group, groupRows)
        }
    }
}
