package app.jalmetra.data

import com.caltania.container.Container
import kotlinx.serialization.Serializable

/**
 * A container's touchscreen gestures: for each one-, two- and three-finger tap, hold and drag (and
 * the pinch) whether it is on and the action it sends, with the hold's mouse behaviour, delay
 * before it starts and hold duration; then the movement threshold, how a drag moves the mouse and
 * the cursor options. Times are in milliseconds, the threshold in pixels.
 */
@Serializable
data class TouchGestureConfig(
    val tapEnabled: Boolean = true,
    val tapAction: String = "left_click",
    val doubleTapEnabled: Boolean = true,
    val doubleTapDelay: Int = 300,
    val holdMouseButtonWhileTouchingEnabled: Boolean = false,
    val holdMouseButtonWhileTouchingAction: String = "left_click",
    val longPressEnabled: Boolean = true,
    val longPressAction: String = "right_click",
    val longPressMouseBehavior: String = "click",
    val longPressDelay: Int = 500,
    val longPressDurationMillis: Int = 500,
    val dragEnabled: Boolean = true,
    val dragAction: String = "move_cursor",
    val twoFingerTapEnabled: Boolean = true,
    val twoFingerTapAction: String = "right_click",
    val twoFingerHoldEnabled: Boolean = false,
    val twoFingerHoldAction: String = "middle_click",
    val twoFingerHoldMouseBehavior: String = "click",
    val twoFingerHoldDelay: Int = 500,
    val twoFingerHoldDurationMillis: Int = 500,
    val twoFingerDragEnabled: Boolean = true,
    val twoFingerDragAction: String = "scroll",
    val pinchEnabled: Boolean = false,
    val pinchAction: String = "zoom",
    val threeFingerTapEnabled: Boolean = false,
    val threeFingerTapAction: String = "show_keyboard",
    val threeFingerHoldEnabled: Boolean = false,
    val threeFingerHoldAction: String = "none",
    val threeFingerHoldMouseBehavior: String = "click",
    val threeFingerHoldDelay: Int = 500,
    val threeFingerHoldDurationMillis: Int = 500,
    val threeFingerDragEnabled: Boolean = false,
    val threeFingerDragAction: String = "drag_left",
    val gestureThreshold: Int = 10,
    val mouseDragMovementMode: String = "relative",
    val showClickHighlight: Boolean = true,
    val showGestureDebugOverlay: Boolean = false,
    val showCursorInTouchscreenMode: Boolean = true,
    val cursorMode: String = "absolute",
) {
    /** Stores this config in [container]'s config. */
    fun saveTo(container: Container) {
        container.putExtra(EXTRA, settingsJson.encodeToString(serializer(), this))
        container.saveData()
    }

    companion object {
        private const val EXTRA = "touchGestureConfig"
        val ZOOM_ACTIONS = listOf("none", "zoom", "scroll_wheel")
        val MOUSE_DRAG_MOVEMENT_MODES = listOf("relative", "absolute")

        /** [container]'s stored config, or the defaults when it has none. */
        fun fromContainer(container: Container): TouchGestureConfig =
            runCatching { settingsJson.decodeFromString(serializer(), container.getExtra(EXTRA)) }.getOrDefault(TouchGestureConfig())
    }
}
