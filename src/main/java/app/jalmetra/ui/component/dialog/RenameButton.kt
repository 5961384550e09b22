package app.jalmetra.ui.component.dialog

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** A small Rename text button that calls [rename]. */
@Composable
internal fun RenameButton(rename: () -> Unit) {
    TextButton(onClick = rename) {
        // An explicit 14sp overrides the font size from the current text style.
        Text("Rename", fontSize = 14.sp)
    }
}
