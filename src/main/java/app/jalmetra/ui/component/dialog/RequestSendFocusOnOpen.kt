package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.ui.component.requestFocusAfterLayout

// Move focus to Send once when the dialog was not opened by touch.
internal suspend fun requestSendFocusOnOpen(
    openedByTouch: Boolean,
    sendEnabled: Boolean,
    sendFocusRequester: FocusRequester,
    padFocusedSend: MutableState<Boolean>,
) {
    // The stored flag makes this run once per dialog, even if called again.
    if (openedByTouch || !sendEnabled || padFocusedSend.value) {
        return
    }

    // The flag is set before focus is requested, so Send is not focused twice.
    padFocusedSend.value = true
    sendFocusRequester.requestFocusAfterLayout()
}
