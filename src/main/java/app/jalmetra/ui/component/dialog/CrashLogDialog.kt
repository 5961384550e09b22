/*
 * Shows a saved crash log full-screen in a dialog, with the file name in a top bar, a close button
 * and a save button, and the log text below in a scrolling monospace column. The caller owns
 * visibility and reacts to the save and dismiss callbacks. One scroll state is created here and
 * shared by the scaffold's key handling and the scrolling column, so both act on the same
 * position.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.utils.PaddingUtils

@Composable
fun CrashLogDialog(
    visible: Boolean = true,
    fileName: String,
    fileText: String,
    onSave: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    // Nothing is composed while hidden, so the remembered scroll state below is dropped and a
    // reopened dialog starts at the top.
    if (!visible) return

    // Handed to both dialogScrollKeys and verticalScroll so they read and move one shared offset.
    val scrollState = rememberScrollState()

    // Tapping outside does not close the dialog; back still calls onDismissRequest. Turning off
    // the platform width lets fillMaxSize take the whole window.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize().dialogScrollKeys(scrollState),
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = fileName,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    },
                    navigationIcon = {
                        RingIconButton(
                            onClick = onDismissRequest,
                            modifier = Modifier.focusOnOpen(),
                        ) {
                            Icon(imageVector = Icons.Default.Close, contentDescription = null)
                        }
                    },
                    actions = {
                        RingIconButton(onClick = onSave) {
                            Icon(imageVector = Icons.Default.Save, contentDescription = null)
                        }
                    },
                )
            },
        ) { paddingValues ->
            val systemBarPadding = PaddingUtils.statusBarAwarePadding()

            // Padding comes after verticalScroll, so it sits inside the scrolled content. Start
            // and end insets are read as left-to-right whatever the current layout direction. Top
            // adds the status bar inset to the scaffold's; for example, 24dp plus 64dp gives 88dp.
            // The bottom gets an extra 24dp.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(
                        start = paddingValues.calculateStartPadding(LayoutDirection.Ltr),
                        top = systemBarPadding.calculateTopPadding() + paddingValues.calculateTopPadding(),
                        end = paddingValues.calculateEndPadding(LayoutDirection.Ltr),
                        bottom = 24.dp + paddingValues.calculateBottomPadding(),
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The explicit 12.sp overrides the size from bodyMedium. Monospace keeps the log's
                // columns aligned.
                Text(
                    text = fileText,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 6.dp),
                    fontSize = 12.sp,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontFamily = FontFamily.Monospace,
                    ),
                )
            }
        }
    }
}
