/*
 * Forwards each collected string to the SnackbarHostState. emit suspends while showSnackbar runs,
 * so messages are shown one after another.
 */
package app.jalmetra.ui.screen.login

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class UserLoginScreenSnackbarCollector(
    private val snackBarHostState: SnackbarHostState
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        this.snackBarHostState.showSnackbar(value)
    }
}
