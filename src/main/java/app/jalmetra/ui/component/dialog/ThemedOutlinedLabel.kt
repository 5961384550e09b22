package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R

/**
 * Label of the outlined confirm button: the "all files" text at the archive root, the
 * "this folder" text inside a folder.
 */
@Composable
internal fun RowScope.ThemedOutlinedLabel(currentPath: MutableState<String>) {
  // A blank path means the archive root, so confirming takes all files. RingButtonLabel uses the
  // same rule; keep both in step.
  Text(
    if (currentPath.value.isBlank()) {
      stringResource(R.string.nexus_use_all_files)
    } else {
      stringResource(R.string.nexus_use_this_folder)
    },
  )
}
