/*
 * Renders a full-width import button that opens a document picker for zip packs, driven by a
 * launcher, a focus requester and an importing flag supplied by the caller. A tap marks the import
 * as started through SteamService and launches the picker. The button then shows a small spinner
 * instead of its label for as long as the supplied importing state stays true.
 */
package app.jalmetra.ui.screen.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.service.SteamService
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.component.focusOutline

internal class ImportItemContent(
    private val zipLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val importFocus: FocusRequester,
    private val importing: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // These are local copies of the constructor properties, so the remembered click lambda
        // captures plain values.
        val zipLauncher1 = zipLauncher
        val importing1 = importing
        // Keyed on the launcher, so the same click lambda is reused across recompositions and
        // rebuilt only when a different launcher is passed in.
        val onClick =
            remember(zipLauncher1) {
                {
                    // Ignore taps while an import is already running.
                    if (!importing1.value) {
                        // The service is flagged before the picker opens, so the import already
                        // counts as started while the user is still choosing a file.
                        SteamService.setImporting(true)
                        zipLauncher1.launch(PACK_ZIP_TYPES)
                    }
                    Unit
                }
            }
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            ThemedOutlinedButton(
                onClick = onClick,
                modifier = Modifier.focusRequester(importFocus).focusOutline(CircleShape, false),
            ) {
                // The spinner replaces the label but the button stays enabled; while the flag is
                // true, the check in onClick makes taps do nothing.
                if (importing.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(text = stringResource(R.string.themes_sounds_import))
                }
            }
        }
    }
}
