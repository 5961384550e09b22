package app.jalmetra.ui.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The input mode the focused control last reported: keyboard (a gamepad or keys) or touch.
 * Read by the UI to decide whether button hints are worth showing.
 */
object LastInput {
    /** True when the last report came from keyboard or gamepad input. */
    var keyboard by mutableStateOf(false)
        private set

    fun onWindowInputMode(keyboard: Boolean) {
        this.keyboard = keyboard
    }
}
