/*
 * Draws the content of a community theme row's action button: a delete label for themes whose mine
 * flag is set, and a report label otherwise.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.CommunityTheme

internal class CommunityThemeRowButtonContent(
    private val theme: CommunityTheme,
    private val deleting: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The deleting flag only matters for themes flagged mine; every other theme shows the
        // report text whatever its value.
        when {
            theme.mine -> if (deleting) {
                // While a delete runs, an 18dp spinner and an 8dp gap come before a muted label,
                // which takes the place of the delete text drawn in the error color.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.deleting),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Text(
                    stringResource(R.string.delete),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            else -> Text(stringResource(R.string.themes_community_report))
        }
    }
}
