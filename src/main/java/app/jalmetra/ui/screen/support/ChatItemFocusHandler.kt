/*
 * Focus callback that records this chat item's key as the focused key whenever the item or a
 * descendant holds focus.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class ChatItemFocusHandler(
    private val item: ChatItem,
    private val focusedKey: MutableState<String?>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus leaves the stored key unchanged.
        if (state.hasFocus) focusedKey.value = item.key
    }
}
