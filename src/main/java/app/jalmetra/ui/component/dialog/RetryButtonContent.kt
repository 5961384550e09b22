/*
 * Draws the inside of a load-more button as a RowScope extension, laid out left to right as an
 * indicator, an 8dp gap and the load-more label. Only the indicator depends on loadingMore; the
 * label stays the same in both states.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.theme.PluviaTheme

/** Content of the load-more button: a spinner while loading, otherwise an expand icon. */
internal class RetryButtonContent(private val loadingMore: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading loadingMore.value here makes this content recompose when loading starts or ends,
        // swapping spinner and icon.
        if (loadingMore.value) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = PluviaTheme.progressColor, strokeWidth = 2.dp)
        } else {
            // No content description, since the label text beside it already names the action.
            Icon(imageVector = Icons.Default.ExpandMore, contentDescription = null)
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.community_config_load_more))
    }
}
