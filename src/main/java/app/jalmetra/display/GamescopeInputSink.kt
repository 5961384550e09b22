/*
 * Turns X server input into native compositor calls. Absolute pointer positions become deltas
 * against a tracked cursor, and relative moves update that cursor. Key and button events pass
 * through per-code held sets, so only real state changes reach the native side. Scroll buttons
 * become single axis steps. The two send methods synchronize on this instance.
 */
package app.jalmetra.display

import com.caltania.xserver.Pointer
import com.caltania.xserver.ScreenInfo
import com.caltania.xserver.XKeycode
import com.caltania.xserver.XServer
import java.util.HashSet

/**
 * Forwards X server input to the native compositor as relative pointer motion,
 * evdev button codes, scroll axes and evdev keycodes. The tracked cursor
 * position is clamped to the screen.
 */
class GamescopeInputSink(
    private val screenInfo: ScreenInfo,
) : XServer.InputEventSink {
    private var cursorX = 0
    private var cursorY = 0

    // Held keys and buttons, so repeated presses and unmatched releases are not forwarded.
    private val pressedKeys = HashSet<Int>()
    private val pressedButtons = HashSet<Int>()

    override fun pointerMove(
        x: Int,
        y: Int,
    ) {
        // Clamping happens before the delta is taken, so moves beyond an edge send nothing. For
        // example, with width 1920 and cursor at 1919, x=2000 clamps to 1919, giving dx 0.
        val cx = x.coerceIn(0, screenInfo.width - 1)
        val cy = y.coerceIn(0, screenInfo.height - 1)
        val dx = cx - cursorX
        val dy = cy - cursorY
        cursorX = cx
        cursorY = cy
        if (dx != 0 || dy != 0) JalmeTraDrm.nativePointerMotion(dx, dy)
    }

    override fun pointerMoveDelta(
        dx: Int,
        dy: Int,
    ) {
        // Only the tracked position is clamped here. The delta forwarded to native is the raw
        // dx/dy as received.
        cursorX = (cursorX + dx).coerceIn(0, screenInfo.width - 1)
        cursorY = (cursorY + dy).coerceIn(0, screenInfo.height - 1)
        JalmeTraDrm.nativePointerMotion(dx, dy)
    }

    override fun pointerButton(
        button: Pointer.Button,
        pressed: Boolean,
    ) {
        when (button) {
            Pointer.Button.BUTTON_LEFT -> sendButton(0x110 /* BTN_LEFT */, pressed)
            Pointer.Button.BUTTON_MIDDLE -> sendButton(0x112 /* BTN_MIDDLE */, pressed)
            Pointer.Button.BUTTON_RIGHT -> sendButton(0x111 /* BTN_RIGHT */, pressed)
            // Scroll buttons emit one axis step on press and drop releases. They never pass
            // through sendButton, so they are not tracked in pressedButtons.
            Pointer.Button.BUTTON_SCROLL_UP -> if (pressed) JalmeTraDrm.nativePointerAxis(0, -1f)
            Pointer.Button.BUTTON_SCROLL_DOWN -> if (pressed) JalmeTraDrm.nativePointerAxis(0, 1f)
            Pointer.Button.BUTTON_SCROLL_CLICK_LEFT -> if (pressed) JalmeTraDrm.nativePointerAxis(1, -1f)
            Pointer.Button.BUTTON_SCROLL_CLICK_RIGHT -> if (pressed) JalmeTraDrm.nativePointerAxis(1, 1f)
        }
    }

    override fun keyPress(
        xKeycode: XKeycode,
        keyState: Int,
    ) {
        sendKey(xKeycode.evdevCode(), true)
    }

    override fun keyRelease(xKeycode: XKeycode) {
        sendKey(xKeycode.evdevCode(), false)
    }

    @Synchronized
    private fun sendKey(
        code: Int,
        pressed: Boolean,
    ) {
        // add returns false for a repeated press and remove returns false for a release of an
        // unheld code, so neither case is forwarded.
        if (if (pressed) pressedKeys.add(code) else pressedKeys.remove(code)) {
            JalmeTraDrm.nativeKey(code, pressed)
        }
    }

    @Synchronized
    private fun sendButton(
        button: Int,
        pressed: Boolean,
    ) {
        if (if (pressed) pressedButtons.add(button) else pressedButtons.remove(button)) {
            JalmeTraDrm.nativePointerButton(button, pressed)
        }
    }

    private companion object {
        /** X keycodes are evdev keycodes offset by 8. */
        private fun XKeycode.evdevCode(): Int = (id.toInt() and 0xFF) - 8
    }
}
