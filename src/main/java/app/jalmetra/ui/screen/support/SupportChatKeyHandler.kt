/*
 * Key handler that brings the cut-off part of the focused chat item into view when the D-pad is
 * pressed up or down. Each press scrolls at most two thirds of the viewport. It reads the key that
 * ChatItemFocusHandler writes into the shared focused-key state. It returns true only when it has
 * launched a scroll, and otherwise leaves the event unconsumed.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SupportChatKeyHandler(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val focusedKey: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Only key-down is handled, and all other event types stay unconsumed.
        if (ev.type !=
            KeyEventType.KeyDown
        ) {
            return false
        }
        val key = focusedKey.value ?: return false // nothing focused -> let system handle
        val info = listState.layoutInfo
        val item =
            info.visibleItemsInfo.find { it.key == key }
                ?: return false // focused item not visible -> let system handle
        val viewport = info.viewportEndOffset - info.viewportStartOffset
        // For example, a 900 px viewport gives a 600 px step.
        val step = viewport * 2 / 3
        return when (ev.key) {
            Key.DirectionDown -> {
                // These are the pixels of the item below the viewport end. For example, offset
                // 500, size 800 and viewport end 900 give 400, which is scrolled in full because
                // it is below the 600 step.
                val overflow = (item.offset + item.size) - info.viewportEndOffset
                overflow > 0 &&
                    run {
                        scope.launch { scrollDownBy(listState, step, overflow) }; true
                    }
            }

            Key.DirectionUp -> {
                // These are the pixels of the item above the viewport start. Zero or a negative
                // value means the item's top is visible, so the key is not consumed.
                val overflow = info.viewportStartOffset - item.offset
                overflow > 0 &&
                    run {
                        scope.launch { scrollUpBy(listState, step, overflow) }; true
                    }
            }

            else -> false
        }
    }
}
