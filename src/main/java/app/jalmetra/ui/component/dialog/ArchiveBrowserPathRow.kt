/*
 * Draws the archive browser's back row, which both reads and writes the shared currentPath state.
 * A click sets currentPath to what parentArchivePath returns for the current value. Because
 * currentPath is a MutableState, that write makes this row, and any other composable reading the
 * same state, recompose against the new folder.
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
import app.jalmetra.ui.component.ringClickable

/**
 * Back row of the archive browser: a click moves to the parent folder. Shows the parent
 * path, or [allFilesLabel] when the parent is the archive root.
 */
@Composable
internal fun ArchiveBrowserPathRow(
  currentPath: MutableState<String>,
  allFilesLabel: String,
) {
  // ringClickable comes before padding, so the padded area is also clickable. The lambda reads
  // currentPath.value when the click happens, so each click climbs one level from wherever the
  // browser is at that moment.
  Row(
    modifier = Modifier
      .ringClickable { currentPath.value = parentArchivePath(currentPath.value) }
      .padding(horizontal = 20.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // The icon is auto-mirrored, so in right-to-left layouts the arrow points the other way. Its
    // description comes from a string resource so screen readers can announce it.
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(R.string.back),
      modifier = Modifier.size(18.dp),
    )
    // Reading currentPath.value here ties this composable to that state. The parent is recomputed
    // on every recomposition and is not remembered.
    val parentPath = parentArchivePath(currentPath.value)
    // isBlank also treats a whitespace-only parent as the root. A long path is cut to one line
    // with an ellipsis.
    Text(
      text = if (parentPath.isBlank()) allFilesLabel else parentPath,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}
