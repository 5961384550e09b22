/*
 * Fills the trailing part of a sound store row with one of three states: a spinner while
 * installing, a done icon with the installed label, or the plain install label.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R

@Composable
internal fun RowScope.SoundStoreRowInstallContent(
	installing: Boolean,
	installed: Boolean,
) {
	// installing is checked first, so a pack that is both installing and installed shows only the
	// spinner.
	if (installing) {
		CircularProgressIndicator(
			modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp
		)
	} else {
		if (installed) {
			Icon(
				imageVector = Icons.Default.Done, contentDescription = null, modifier = Modifier.size(18.dp)
			)
			// Keeps 4dp between the 18dp icon and the installed text.
			Spacer(Modifier.width(4.dp))
			Text(text = stringResource(R.string.installed))
		} else {
			Text(text = stringResource(R.string.install))
		}
	}
}
