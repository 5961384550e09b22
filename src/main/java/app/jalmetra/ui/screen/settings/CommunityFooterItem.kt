/*
 * Renders the list footer from shared community state: an error block with retry, a load-more
 * button, or nothing once no more pages remain.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tail "Load more" / retry footer shown beneath the browse list.
 */
internal class CommunityFooterItem(
    private val state: CommunityState,
    private val onRetry: () -> Unit,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            when {
                // The error shows only when not loading, so while a retry runs the load-more
                // button in its loading state replaces the error block; with no error, not loading
                // and hasMore false, nothing is drawn.
                state.error != null && !state.loading ->
                    CommunityErrorBlock(state.error ?: "", onRetry = onRetry)
                state.loading || state.hasMore ->
                    LoadMoreButton(loading = state.loading, onClick = onLoadMore)
                else -> Unit  // catalog exhausted
            }
        }
    }
}
