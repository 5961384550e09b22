/*
 * Builds the delete confirmation dialog for an installed theme as a composable function object,
 * which a caller can store and invoke like any @Composable lambda. The confirm button from
 * themeDeleteConfirm receives the theme list, coroutine scope, expanded ids, delete target and
 * focus row. The dismiss button and the dismiss request both work through deleteTarget. Whichever
 * dialog variant the current theme selects, it gets the same title, text, buttons and colors, and
 * focus starts on the dismiss button.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.ui.theme.DialogDefaultFocus
import app.jalmetra.ui.theme.MenuStyledAlertDialog
import app.jalmetra.ui.theme.PlainAlertDialog
import app.jalmetra.ui.theme.PluviaTheme
import kotlinx.coroutines.CoroutineScope

/**
 * target is the theme named in the dialog. The other states and the scope are passed to the button
 * builders rather than read here.
 */
internal class ThemeDialogContent(
    private val deleteTarget: MutableState<InstalledTheme?>,
    private val target: InstalledTheme,
    private val themes: State<List<InstalledTheme>>,
    private val scope: CoroutineScope,
    private val expanded: SnapshotStateList<String>,
    private val focusRow: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Read before branching so both variants use the current theme's dialog container color.
        val containerColor = PluviaTheme.dialogContainerColor
        // A dismiss request sets deleteTarget to null. The same lambda is shared by both dialog
        // variants.
        val onDismiss = { deleteTarget.value = null }
        val confirmButton = themeDeleteConfirm(target, themes, scope, expanded, deleteTarget, focusRow)
        val dismissButton = themeDeleteDismiss(deleteTarget)
        val title = themeDeleteTitle
        val text = themeDeleteText(target)
        // Themes with a menu style get the styled dialog, all others the plain one
        val menuStyle = PluviaTheme.spec.menuStyle
        if (menuStyle == null) {
            PlainAlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = confirmButton,
                modifier = Modifier,
                dismissButton = dismissButton,
                icon = null,
                title = title,
                text = text,
                shape = AlertDialogDefaults.shape,
                containerColor = containerColor,
                iconContentColor = AlertDialogDefaults.iconContentColor,
                titleContentColor = AlertDialogDefaults.titleContentColor,
                textContentColor = AlertDialogDefaults.textContentColor,
                tonalElevation = AlertDialogDefaults.TonalElevation,
                properties = DialogProperties(),
                defaultFocus = DialogDefaultFocus.Dismiss,
            )
        } else {
            // Takes the same arguments as the plain dialog plus the menu style, so a change to one
            // call usually belongs in the other too.
            MenuStyledAlertDialog(
                menuStyle,
                onDismissRequest = onDismiss,
                confirmButton = confirmButton,
                modifier = Modifier,
                dismissButton = dismissButton,
                icon = null,
                title = title,
                text = text,
                shape = AlertDialogDefaults.shape,
                containerColor = containerColor,
                iconContentColor = AlertDialogDefaults.iconContentColor,
                titleContentColor = AlertDialogDefaults.titleContentColor,
                textContentColor = AlertDialogDefaults.textContentColor,
                tonalElevation = AlertDialogDefaults.TonalElevation,
                properties = DialogProperties(),
                defaultFocus = DialogDefaultFocus.Dismiss,
            )
        }
    }
}
