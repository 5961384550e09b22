package app.jalmetra.ui.util

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Decides which snackbar host shows [SnackbarManager]'s messages: the last registered owner's
 * host (a dialog that brings its own host over the main screen), else none. An owner unregisters
 * when it leaves, handing the messages back to the owner beneath it.
 */
class SnackbarHostController {
    private val owners = mutableStateListOf<Pair<Any, SnackbarHostState>>()

    /** The host of the top-most owner, or null when none is registered. */
    val activeHost: SnackbarHostState?
        get() = owners.lastOrNull()?.second

    /** Registers [owner] with its [host] on top; registering an owner again moves it to the top. */
    fun register(owner: Any, host: SnackbarHostState) {
        owners.removeAll { it.first === owner }
        owners.add(owner to host)
    }

    /** Removes only [owner]; the other owners keep their order. */
    fun unregister(owner: Any) {
        owners.removeAll { it.first === owner }
    }
}

/** The main screen's controller, with which a dialog that brings its own host registers it. */
val LocalSnackbarHostController = staticCompositionLocalOf { SnackbarHostController() }
