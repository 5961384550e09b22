/*
 * Suspends until requestFocusAfterLayout on the given requester returns.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.ui.component.requestFocusAfterLayout

internal suspend fun requestPrimaryFocus(requester: FocusRequester) = requester.requestFocusAfterLayout()
