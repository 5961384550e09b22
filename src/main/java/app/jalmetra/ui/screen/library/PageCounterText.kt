/*
 * Shows a white label that gives the pager's position out of the total media count, with the
 * wording taken from a string resource.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R

internal class PageCounterText(
    private val pagerState: PagerState,
    private val media: List<StoreMediaItem>,
) {
    @Composable
    operator fun invoke() {
        // currentPage counts from zero, so it is shifted by one; for example, page index 2 of 5
        // items passes 3 and 5. Because currentPage is read here, the text recomposes when the
        // page changes.
        Text(
            text = stringResource(R.string.library_store_media_page, pagerState.currentPage + 1, media.size),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
