package app.jalmetra.ui.component.dialog

import androidx.compose.ui.focus.FocusRequester

internal fun requestIssueFocusOnOpen(
    openedByTouch: Boolean,
    issueFocusRequester: FocusRequester,
) {
    // When opened by touch, focus the issue field.
    if (openedByTouch) {
        // A failed focus request is ignored rather than thrown.
        runCatching { issueFocusRequester.requestFocus() }
    }
}
