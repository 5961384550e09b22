/*
 * Builds a modal dialog in which the title and the caller-supplied body share one scrolling area.
 * A fixed button row sits underneath and stays in view however long the body grows. Dismissing
 * from outside the dialog and pressing Cancel both call onDismiss. Only the confirm button calls
 * onConfirm, and confirmEnabled can disable it without removing it.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import app.jalmetra.R
import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.ui.component.dialog.dialogScrollKeys
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedDialogSurface

/** Confirm dialog with a scrollable title and [body] above Cancel and confirm buttons. */
@Composable
fun SupportConfirmDialog(
    title: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    body: @Composable ColumnScope.() -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        ThemedDialogSurface(
            Modifier.fillMaxWidth().wrapContentHeight(),
            RoundedCornerShape(20.dp),
            PluviaTheme.colors.surfaceElevated,
            MaterialTheme.colorScheme.onSurface,
        ) {
            // One scroll state is shared by verticalScroll on the inner column and
            // dialogScrollKeys on the outer column, so both act on the same scroll position.
            val scroll = rememberScrollState()
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp).dialogScrollKeys(scroll),
            ) {
                // weight(1f, fill = false) lets this column take only the height its content
                // needs, but shrink when the content is taller than the space available. Without
                // it, a long body could push the button row out of the dialog.
                Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(scroll)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.padding(bottom = 16.dp),
                    )
                    // The body runs in the ColumnScope of the scrolling column, so its children
                    // stack below the title and scroll together with it.
                    body()
                }
                // The row lies outside the scrolling column, so the buttons never scroll away.
                // Arrangement.End right-aligns Cancel followed by confirm.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Cancel is always enabled and carries focusOnOpen, while the confirm button
                    // does not.
                    OutlinedFocusButton(
                        stringResource(R.string.cancel),
                        true,
                        onDismiss,
                        Modifier.focusOnOpen(),
                    )
                    // The 8.dp start padding separates confirm from Cancel. When confirmEnabled is
                    // false, the button stays in the row but cannot be pressed.
                    FocusableButton(
                        text = confirmText,
                        onClick = onConfirm,
                        modifier = Modifier.padding(start = 8.dp),
                        enabled = confirmEnabled,
                    )
                }
            }
        }
    }
}
