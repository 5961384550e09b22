package app.jalmetra.steamcontroller

import com.caltania.xserver.Pointer
import com.caltania.xserver.XKeycode

// ── ScOutput — what an action produces ────────────────────────────────────────
sealed class ScOutput {
    data class Key(val keys: List<XKeycode>) : ScOutput() {   // one or more keys = combo
        /**
         * Wraps a single key in a one-element list, so a lone key and a one-key combo compare
         * equal.
         */
        constructor(key: XKeycode) : this(listOf(key))
    }
    data class MouseButton(val button: Pointer.Button) : ScOutput()
    data class GamepadButton(val idx: Int)             : ScOutput()
    data class GamepadDpad(val index: Int)             : ScOutput()
    data class Macro(val commands: List<Any>)          : ScOutput()
    object None                                        : ScOutput()
    object ShowKeyboard                                : ScOutput()
    object OpenQuickMenu                               : ScOutput()
    /**
     * returnAfter is private yet still a primary-constructor property, so it takes part in equals,
     * hashCode and copy even though callers cannot read it.
     */
    data class  MousePosition(val nx: Float, val ny: Float, private val returnAfter: Boolean) : ScOutput()
    // Layer operation on the layer identified by layerId
    data class  LayerOp(val layerId: String, val op: LayerOpType) : ScOutput()
    // Mode shift — source triggers a shift for the named group
    data class  ModeShift(val source: String, val groupId: String) : ScOutput()
    // Relative cursor move by dx/dy
    data class  MouseNudge(val dx: Int, val dy: Int)   : ScOutput()
    // Switch to another action set, optionally on release
    data class  SwitchActionSet(val targetSetId: String, val onRelease: Boolean = false) : ScOutput()
}
