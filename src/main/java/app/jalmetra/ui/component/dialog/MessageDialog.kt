/*
 * Shows a modal message dialog only while visible, built from optional icon, title and scrollable
 * message slots, a dismiss button and a row holding an optional action button and a confirm
 * button. Which button takes focus when the dialog opens depends on defaultFocus and on which
 * click callbacks are supplied. One scroll state drives the message column and is also handed to
 * dialogScrollKeys on the dialog modifier. The finished slots go to one of two themed dialog
 * wrappers, picked by the theme's menu style.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.theme.DialogDefaultFocus
import app.jalmetra.ui.theme.MenuStyledAlertDialog
import app.jalmetra.ui.theme.PlainAlertDialog
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.util.DialogSound

@Composable
fun MessageDialog(
    visible: Boolean,
    onDismiss: (() -> Unit)? = null,
    onConfirmClick: (() -> Unit)? = null,
    onDismissClick: (() -> Unit)? = null,
    onActionClick: (() -> Unit)? = null,
    confirmBtnText: String = "Confirm",
    dismissBtnText: String = "Dismiss",
    actionBtnText: String? = null,
    icon: ImageVector? = null,
    title: String? = null,
    message: String? = null,
    useHtmlInMsg: Boolean = false,
    defaultFocus: DialogDefaultFocus? = DialogDefaultFocus.Dismiss,
) {
    // Returning before any remember call means a hidden dialog holds no state, so the message
    // scroll position starts at the top each time it is shown again.
    if (!visible) return

    // Called only after the visibility check, so it is part of composition only while the dialog
    // shows.
    DialogSound()

    // Dismiss gets focus only if it exists and Dismiss was asked for; with defaultFocus Dismiss
    // but no onDismissClick, this is false and focus falls through to confirm.
    val focusDismiss = onDismissClick != null && defaultFocus == DialogDefaultFocus.Dismiss
    // Every other case except None targets confirm, including a null defaultFocus; if
    // onConfirmClick is also null, no button takes focus.
    val focusConfirm = !focusDismiss && defaultFocus != DialogDefaultFocus.None
    val messageScroll = rememberScrollState()

    // Applied to the whole dialog through the wrapper, not to the message column.
    val modifier = Modifier
        .dialogScrollKeys(messageScroll)

    // A null slot lambda lets the wrapper leave that part out entirely; the title and message
    // slots below follow the same rule.
    val iconContent: (@Composable () -> Unit)? = icon?.let { iconVector ->
        @Composable {
            Icon(iconVector, null)
        }
    }

    val titleContent: (@Composable () -> Unit)? = title?.let { titleText ->
        @Composable {
            Text(titleText)
        }
    }

    val textContent: (@Composable () -> Unit)? = message?.let { messageText ->
        @Composable {
            Column(
                modifier = Modifier
                    .verticalScroll(messageScroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Links in the HTML get blue, underlined, italic styling; other markup is left to
                // fromHtml.
                if (useHtmlInMsg) {
                    Text(
                        AnnotatedString.fromHtml(
                            htmlString = messageText,
                            linkStyles = TextLinkStyles(
                                style = SpanStyle(
                                    color = Color.Blue,
                                    textDecoration = TextDecoration.Underline,
                                    fontStyle = FontStyle.Italic,
                                ),
                            ),
                        ),
                    )
                } else {
                    Text(messageText)
                }
            }
        }
    }

    // With no onDismissClick there is no dismiss button at all, and dismissBtnText is unused.
    val dismissButton: (@Composable () -> Unit)? = onDismissClick?.let { onClick ->
        @Composable {
            // Sharing one source between the button and focusRing lets the ring follow the
            // button's own focus and press state.
            val source = remember { MutableInteractionSource() }
            TextButton(
                onClick = onClick,
                modifier = Modifier
                    .then(if (focusDismiss) Modifier.focusOnOpen() else Modifier)
                    .focusRing(
                        interactionSource = source,
                        shape = ButtonDefaults.textShape,
                        width = 2.dp,
                    ),
                interactionSource = source,
            ) { Text(dismissBtnText) }
        }
    }

    val containerColor = PluviaTheme.dialogContainerColor
    val titleColor = PluviaTheme.dialogTitleColor
    val textColor = PluviaTheme.dialogTextColor

    // A null onDismiss makes back or outside taps do nothing, since visibility is owned by the
    // caller.
    val onDismissRequest: () -> Unit = {
        onDismiss?.invoke()
    }

    // This slot is always non-null, but the Row is empty when neither an action nor a confirm
    // button applies.
    val confirmButton: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The action button needs both its text and its callback, and it never takes focus on
            // open.
            if (actionBtnText != null && onActionClick != null) {
                val source = remember { MutableInteractionSource() }
                TextButton(
                    onClick = onActionClick,
                    modifier = Modifier.focusRing(
                        interactionSource = source,
                        shape = ButtonDefaults.textShape,
                        width = 2.dp,
                    ),
                    interactionSource = source,
                ) { Text(actionBtnText) }
            }
            // Confirm sits after the action button in the Row.
            if (onConfirmClick != null) {
                val source = remember { MutableInteractionSource() }
                TextButton(
                    onClick = onConfirmClick,
                    modifier = Modifier
                        .then(if (focusConfirm) Modifier.focusOnOpen() else Modifier)
                        .focusRing(
                            interactionSource = source,
                            shape = ButtonDefaults.textShape,
                            width = 2.dp,
                        ),
                    interactionSource = source,
                ) { Text(confirmBtnText) }
            }
        }
    }

    val shape = AlertDialogDefaults.shape
    val iconContentColor = AlertDialogDefaults.iconContentColor
    val tonalElevation = AlertDialogDefaults.TonalElevation
    val properties = DialogProperties()

    // Themes with a menu style get the styled dialog, others the plain one
    val menuStyle = PluviaTheme.spec.menuStyle
    // Arguments are positional, so their order must match each wrapper's parameter list;
    // DialogDefaultFocus.None leaves focus to the focusOnOpen modifiers above.
    if (menuStyle == null) {
        PlainAlertDialog(
            onDismissRequest,
            confirmButton,
            modifier,
            dismissButton,
            iconContent,
            titleContent,
            textContent,
            shape,
            containerColor,
            iconContentColor,
            titleColor,
            textColor,
            tonalElevation,
            properties,
            DialogDefaultFocus.None,
        )
    } else {
        // Same arguments as the plain dialog, with the theme's menu style put first.
        MenuStyledAlertDialog(
            menuStyle,
            onDismissRequest,
            confirmButton,
            modifier,
            dismissButton,
            iconContent,
            titleContent,
            textContent,
            shape,
            containerColor,
            iconContentColor,
            titleColor,
            textColor,
            tonalElevation,
            properties,
            DialogDefaultFocus.None,
        )
    }
}
