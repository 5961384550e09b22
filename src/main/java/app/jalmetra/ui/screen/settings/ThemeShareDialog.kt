/*
 * Builds the theme-share dialog's title, body, send button and cancel button as composable
 * lambdas, plus a helper that scrolls to an error and text for share blockers. The pieces share
 * the same MutableState objects, so a change made by one piece shows up in the others. The send
 * button sets sending, clears error and launches the share in the given scope. When it finishes,
 * sending is reset and either listed and onShared report success, or error gets the message and
 * termsAttempt is bumped for terms failures.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ShareBlocker
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.op
import app.jalmetra.theme.shareTheme
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.focusOutline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Scrolls the dialog body to its end when an error appears so it's visible. */
suspend fun scrollToEndIfError(scroll: ScrollState, error: MutableState<String?>) {
    // maxValue is the furthest scroll offset, so the animation ends at the bottom, where the error
    // is shown.
    if (error.value != null) scroll.animateScrollTo(scroll.maxValue)
}

/** The labels the share dialogs' buttons show. */
object ComposableSingletonsThemeShareDialog {
    /**
     * Because these are object vals, every recomposition passes the same lambda instance.
     */
    val dismissLabel: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.cancel)) }
    val newThemeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.themes_share_pick_new)) }
}

/** What keeps a theme from being shared, one line a reason. */
@Composable
internal fun ShareBlocker.lines(): List<String> = listOf(
    when (this) {
        // The when must cover every ShareBlocker, so a new value will not compile until it has a
        // message here.
        ShareBlocker.EMPTY -> stringResource(R.string.themes_share_blocked_empty)
        ShareBlocker.TOO_LARGE -> stringResource(R.string.themes_share_blocked_too_large)
    },
)

/**
 * The share dialog's send button: shares [theme] under the typed name once the rights are
 * confirmed; the terms focus is asked for while they are not.
 */
internal fun ShareThemeDialogBody(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    theme: InstalledTheme,
    name: MutableState<String>,
    description: MutableState<String>,
    author: MutableState<String>,
    onShared: (String) -> Unit,
    rights: MutableState<Boolean>,
    ctx: Context,
    isUpdate: Boolean,
    termsFocus: FocusRequester,
    terms: MutableState<String?>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    termsAttempt: MutableIntState,
    listed: MutableState<Boolean>,
): @Composable () -> Unit = {
    RingTextButton(
        onClick = {
            if (!rights.value) {
                // requestFocus throws if the requester is not attached to any focus target, and
                // runCatching turns that into a plain no-op.
                runCatching { termsFocus.requestFocus() }
                // Returning here leaves sending and error untouched, so no share starts until
                // rights are confirmed.
                return@RingTextButton
            }
            keyboard?.hide()
            sending.value = true
            error.value = null
            scope.launch {
                val shared = ThemeManager.op("shareTheme") {
                    // getOrThrow makes a failed terms lookup throw inside the block, so the share
                    // is never attempted without a terms version.
                    val version = ThemeManager.communityTerms().getOrThrow().version
                    // The call takes author before description, unlike the order of this
                    // function's parameters.
                    ThemeManager.shareTheme(name.value, author.value, description.value, theme.id, version)
                }
                // Reset before fold so that both outcomes re-enable the buttons.
                sending.value = false
                // On success the theme is marked listed and the id of the shared result is passed
                // to onShared.
                shared.fold(
                    onSuccess = {
                        listed.value = true
                        onShared(it.id)
                    },
                    onFailure = {
                        error.value = communityErrorText(ctx, it)
                        // A failure over the terms loads them again.
                        if ((it as? app.jalmetra.theme.CommunityException)?.code?.startsWith("terms_") == true) termsAttempt.intValue++
                    },
                )
            }
        },
        modifier = Modifier.focusOutline(CircleShape),
        enabled = name.value.isNotBlank() && terms.value != null && !sending.value,
    ) {
        // The button is enabled only with a non-blank name, loaded terms and no send in flight.
        // Rights are checked on click instead, so a click without them only moves focus to the
        // terms.
        Text(stringResource(if (isUpdate) R.string.themes_share_update else R.string.themes_share_confirm))
    }
}

/** The share dialog's cancel button; it waits while a share is sent. */
internal fun ShareThemeDialogTerms(
    onDismiss: () -> Unit,
    sending: MutableState<Boolean>,
    termsFocus: FocusRequester,
    terms: MutableState<String?>,
): @Composable () -> Unit = {
    RingTextButton(
        onClick = onDismiss,
        enabled = !sending.value,
        content = ComposableSingletonsThemeShareDialog.dismissLabel,
    )
}

/**
 * When isUpdate is true, the title uses the same string as the send button.
 */
internal fun ShareThemeDialogTitle(isUpdate: Boolean): @Composable () -> Unit = {
    Text(stringResource(if (isUpdate) R.string.themes_share_update else R.string.themes_share_title))
}

/** The share dialog's fields, terms and error ([ShareThemeDialogContent]). */
internal fun ShareThemeDialogText(
    error: MutableState<String?>,
    name: MutableState<String>,
    description: MutableState<String>,
    author: MutableState<String>,
    rights: MutableState<Boolean>,
    termsFocus: FocusRequester,
    sending: MutableState<Boolean>,
    terms: MutableState<String?>,
    showTerms: MutableState<Boolean>,
    termsError: MutableState<String?>,
    termsAttempt: MutableIntState,
): @Composable () -> Unit = {
    ShareThemeDialogContent(error, name, description, author, rights, termsFocus, sending, terms, showTerms, termsError, termsAttempt)
}
