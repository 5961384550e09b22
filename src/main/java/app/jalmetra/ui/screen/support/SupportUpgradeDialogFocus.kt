package app.jalmetra.ui.screen.support

import androidx.compose.ui.focus.FocusRequester

import app.jalmetra.ui.component.requestFocusAfterLayout

// While loading only the cancel button is shown, so it takes the focus.
internal suspend fun focusAfterLayout(
    phase: String,
    firstFocus: FocusRequester,
    cancelFocus: FocusRequester,
) = (
    if (phase == "loading") cancelFocus else firstFocus
).requestFocusAfterLayout()
