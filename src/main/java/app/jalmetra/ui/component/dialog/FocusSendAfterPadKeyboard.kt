package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

// Once the window has focus again, focus Send if requested, then hide the keyboard.
internal fun focusSendAfterPadKeyboard(
    windowFocused: Boolean,
    sendEnabled: Boolean,
    keyboard: SoftwareKeyboardController?,
    focusSendState: MutableState<Boolean?>,
    sendFocusRequester: FocusRequester,
) {
    val focusSend = focusSendState.value ?: run {
        // Nothing pending.
        return
    }
    // The request stays pending until the window regains focus. A Send request also waits until
    // Send is enabled.
    if (windowFocused && (!focusSend || sendEnabled)) {
        if (focusSend) {
            runCatching { sendFocusRequester.requestFocus() }
        }
        keyboard?.hide()
        // Clearing the request makes later calls return early.
        focusSendState.value = null
    }
}
