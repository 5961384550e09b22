/*
 * Places the collection filter buttons based on the width of the enclosing BoxWithConstraints.
 * Below 520 dp they wrap into weighted rows of three; otherwise they sit in one row. A button
 * shows as selected when it equals activeFilter. Clicking writes that filter into filterState, so
 * the caller must pass the new value back as activeFilter for the highlight to move.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxWithConstraintsScope.CollectionFilterRowContent(
    visibleFilters: List<CollectionDisplayFilter>,
    activeFilter: CollectionDisplayFilter,
    filterState: MutableState<CollectionDisplayFilter>,
) {
    // Narrow layouts wrap the filters into rows of three equally weighted buttons.
    if (maxWidth < 520.dp) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // chunked(3) leaves a shorter last row when the count is not a multiple of three. For
            // example, seven filters give rows of 3, 3 and 1, and the lone button's weight then
            // claims that row's whole width.
            visibleFilters.chunked(3).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { filter ->
                        CollectionFilterButton(
                            filter = filter,
                            selected = activeFilter == filter,
                            onClick = { filterState.value = filter },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Here the buttons keep their natural width and never wrap, so a long list simply
            // extends the row.
            visibleFilters.forEach { filter ->
                CollectionFilterButton(
                    filter = filter,
                    selected = activeFilter == filter,
                    onClick = { filterState.value = filter },
                )
            }
        }
    }
}
