package app.jalmetra.launch

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import app.jalmetra.ui.component.dialog.AnticheatWarningDialog

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The warning that a game with anti-cheat shows before it starts: the launch asks ([ask]) and
 * waits for the player's [Choice], which the launch's screen takes from the warning it shows
 * ([Prompt]).
 */
object AnticheatGate {
    enum class Choice { CANCEL, PLAY_WITHOUT, PLAY }

    private val pending = MutableStateFlow<CompletableDeferred<Choice>?>(null)

    /** Shows the warning and waits for the player's choice. */
    suspend fun ask(): Choice {
        val answer = CompletableDeferred<Choice>()
        pending.value = answer
        try {
            return answer.await()
        } finally {
            pending.compareAndSet(answer, null)
        }
    }

    /** The warning, while a launch asks. */
    @Composable
    fun Prompt() {
        val answer by pending.collectAsState()
        answer?.let { AnticheatWarningDialog(onChoice = it::complete) }
    }
}
