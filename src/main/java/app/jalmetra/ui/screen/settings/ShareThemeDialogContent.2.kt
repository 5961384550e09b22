/*
 * Builds the theme-sharing alert dialog by wrapping the form state into body, title, text and
 * terms slot content and handing them to a dialog component. Each MutableState passed in is the
 * same instance given to every slot that takes it, so a write in one slot, such as to sending or
 * terms, shows up in the others on recomposition. The kind of dialog depends on the current
 * theme's menu style, and both kinds get identical arguments. Dismiss requests that come from
 * outside the buttons are dropped while sending is true.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.ui.theme.DialogDefaultFocus
import app.jalmetra.ui.theme.MenuStyledAlertDialog
import app.jalmetra.ui.theme.PlainAlertDialog
import app.jalmetra.ui.theme.PluviaTheme
import kotlinx.coroutines.CoroutineScope

/**
 * The share dialog's alert: a plain alert dialog, or a menu-styled one when the current
 * theme defines a menu style.
 */
class ShareThemeDialogContent(
    private val onDismiss: () -> Unit,
    private val sending: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val scope: CoroutineScope,
    private val theme: InstalledTheme,
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val author: MutableState<String>,
    private val onShared: (String) -> Unit,
    private val rights: MutableState<Boolean>,
    private val ctx: Context,
    private val isUpdate: Boolean,
    private val termsFocus: FocusRequester,
    private val terms: MutableState<String?>,
    private val error: MutableState<String?>,
    private val termsAttempt: MutableIntState,
    private val listed: MutableState<Boolean>,
    private val showTerms: MutableState<Boolean>,
    private val termsError: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // The container color comes from PluviaTheme, while the shape and other colors below come
        // from AlertDialogDefaults.
        val containerColor = PluviaTheme.dialogContainerColor
        // Dismissal is ignored while a send is in flight.
        val dismiss = remember(onDismiss) {
            {
                // The remembered lambda reads sending.value when it runs, so it sees the latest
                // value without being keyed on sending; only a new onDismiss rebuilds it.
                if (!sending.value) {
                    onDismiss()
                }
            }
        }
        // The body receives the full form state plus onShared and ctx, and it is placed in the
        // dialog's confirmButton slot below.
        val dialogContent: @Composable () -> Unit = ShareThemeDialogBody(
            keyboard = keyboard,
            scope = scope,
            theme = theme,
            name = name,
            description = description,
            author = author,
            onShared = onShared,
            rights = rights,
            ctx = ctx,
            isUpdate = isUpdate,
            termsFocus = termsFocus,
            terms = terms,
            sending = sending,
            error = error,
            termsAttempt = termsAttempt,
            listed = listed,
        )
        // This gets the raw onDismiss, not the sending-guarded wrapper, together with sending,
        // terms and termsFocus, and it goes into the dismissButton slot.
        val confirmButton: @Composable () -> Unit = ShareThemeDialogTerms(
            onDismiss = onDismiss,
            sending = sending,
            termsFocus = termsFocus,
            terms = terms,
        )
        // isUpdate is passed to both the title and the body.
        val title: @Composable () -> Unit = ShareThemeDialogTitle(isUpdate = isUpdate)
        // The text slot is the only one given showTerms and termsError, beside the state it shares
        // with the body and terms slots.
        val text: @Composable () -> Unit = ShareThemeDialogText(
            error = error,
            name = name,
            description = description,
            author = author,
            rights = rights,
            termsFocus = termsFocus,
            sending = sending,
            terms = terms,
            showTerms = showTerms,
            termsError = termsError,
            termsAttempt = termsAttempt,
        )
        // These values are made once per composition and passed unchanged to whichever dialog is
        // chosen, so the two variants differ only in menuStyle.
        val modifier: Modifier = Modifier
        val shape: Shape = AlertDialogDefaults.shape
        val iconContentColor: Color = AlertDialogDefaults.iconContentColor
        val titleContentColor: Color = AlertDialogDefaults.titleContentColor
        val textContentColor: Color = AlertDialogDefaults.textContentColor
        val tonalElevation: Dp = AlertDialogDefaults.TonalElevation
        val properties: DialogProperties = DialogProperties()
        val defaultFocus: DialogDefaultFocus = DialogDefaultFocus.Dismiss
        // A null menuStyle in the current theme spec selects the plain dialog, and any non-null
        // style is forwarded as menuStyle.
        val chrome = PluviaTheme.spec.menuStyle
        if (chrome == null) {
            PlainAlertDialog(
                onDismissRequest = dismiss,
                confirmButton = dialogContent,
                modifier = modifier,
                dismissButton = confirmButton,
                icon = null,
                title = title,
                text = text,
                shape = shape,
                containerColor = containerColor,
                iconContentColor = iconContentColor,
                titleContentColor = titleContentColor,
                textContentColor = textContentColor,
                tonalElevation = tonalElevation,
                properties = properties,
                defaultFocus = defaultFocus
            )
        } else {
            // This branch takes the same arguments as the plain branch plus the theme's menu
            // style.
            MenuStyledAlertDialog(
                menuStyle = chrome,
                onDismissRequest = dismiss,
                confirmButton = dialogContent,
                modifier = modifier,
                dismissButton = confirmButton,
                icon = null,
                title = title,
                text = text,
                shape = shape,
                containerColor = containerColor,
                iconContentColor = iconContentColor,
                titleContentColor = titleContentColor,
                textContentColor = textContentColor,
                tonalElevation = tonalElevation,
                properties = properties,
                defaultFocus = defaultFocus
            )
        }
    }
}
