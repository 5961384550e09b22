/*
 * Renders the destination picker's back row, which moves the shared directory state one level up
 * and mirrors it into the selected destination while clearing the search query. It writes the same
 * three state holders that SelectEntryAction and SelectRootAction set, so navigation, selection
 * and query stay in step.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.component.ringClickable
import java.io.File

/** Tappable row showing the current folder name; tapping it walks one level out of the current directory. */
@Composable
internal fun DestinationPickerBackRow(
    currentRoot: ResolvedModTargetRoot?,
    currentDirState: MutableState<File?>,
    selectedDestinationState: MutableState<File?>,
    queryState: MutableState<String>,
) {
    Row(
        modifier = Modifier
            .ringClickable {
                // Step up one level while staying inside the active root; leaving the root
                // clears the current directory.
                val current = currentDirState.value
                // A null current directory gives a null parent, so the click then clears the
                // directory.
                val parent = current?.parentFile
                val newDir = if (currentRoot != null && parent != null &&
                    isInsideOrEqual(parent, currentRoot.dir)
                ) {
                    // For example, with current directory mods/a/b under root mods, the parent
                    // mods/a becomes the new directory if isInsideOrEqual accepts it.
                    parent
                } else {
                    // A null root, a missing parent, or a parent that isInsideOrEqual rejects all
                    // land here.
                    null
                }
                currentDirState.value = newDir
                // The selection follows the new directory, so a null directory also clears the
                // selection.
                selectedDestinationState.value = newDir
                queryState.value = ""
            }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
            modifier = Modifier.size(18.dp),
        )
        // Shows an empty label when no directory is open.
        Text(
            text = currentDirState.value?.name.orEmpty(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
