package app.jalmetra.ui.util

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import timber.log.Timber

/**
 * Lightweight in-memory snackbar bus. Backed by a buffered channel so emitters that
 * fire before any screen has subscribed to [messages] still display their message
 * once a collector appears instead of being silently dropped.
 */
object SnackbarManager {
    /**
     * Each message goes to a single collector, because receiveAsFlow fans out rather than
     * broadcasts. Two screens collecting at once would split the messages between them.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)

    val messages: Flow<String> = _messages.receiveAsFlow()

    fun show(message: String) {
        // The cue plays even when the message is dropped below.
        UiSoundCues.notification()
        // Non-blocking so it can be called from non-suspend code.
        // On a full buffer we drop rather than crash.
        if (_messages.trySend(message).isFailure) {
            Timber.w("[Snackbar]: Dropping message because the buffer is full")
        }
    }
}
