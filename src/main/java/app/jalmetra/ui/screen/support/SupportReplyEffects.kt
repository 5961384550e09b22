package app.jalmetra.ui.screen.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.jalmetra.PluviaApp
import app.jalmetra.R
import kotlinx.coroutines.delay

/**
 * Surfaces a support-reply notification as a snackbar. Deferred while a game is running
 * or its environment is still up; re-checked afterwards. Skips showing it if the reply
 * chat is already visible.
 */
@Composable
internal fun SupportReplyEffects(
    gameRunning: Boolean,
    canOpenSupport: Boolean,
    hostState: SnackbarHostState,
    onOpenConversation: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val ready by SupportReplyWatcher.ready
    val pending by SupportSession.pendingConversationId

    // Lets the long-running effects below call the newest callback without restarting when the
    // caller passes a new lambda.
    val handleAction by rememberUpdatedState(onOpenConversation)

    // The watcher runs only while the lifecycle is at least STARTED.
    LaunchedEffect(lifecycleOwner) {
        // Cancels run() when the lifecycle drops below STARTED and restarts it on return.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            SupportReplyWatcher.run()
        }
    }

    // Open a pending conversation directly once support can be opened.
    LaunchedEffect(pending, canOpenSupport) {
        val id = pending ?: return@LaunchedEffect
        // If support can't be opened yet, the effect runs again when canOpenSupport changes.
        if (canOpenSupport) handleAction(id)
    }

    // Show the snackbar once no game is running; skip if the chat is visible.
    LaunchedEffect(ready, gameRunning) {
        val latest = ready ?: return@LaunchedEffect
        // The effect is keyed on gameRunning, so it runs again and re-checks once the game ends.
        if (gameRunning) return@LaunchedEffect
        // Even after the game stops, wait until its environment is gone, polling once a second.
        while (PluviaApp.xEnvironment != null) delay(1000L)
        // The reply is already on screen, so drop the notification without a snackbar.
        if (SupportReplyWatcher.isChatVisible(latest.conversationId)) {
            SupportReplyWatcher.ready.value = null
            return@LaunchedEffect
        }

        val message = context.getString(R.string.support_reply_ready)
        val actionLabel = context.getString(R.string.support_reply_open)
        val result = hostState.showSnackbar(
            message = message,
            actionLabel = actionLabel,
            duration = SnackbarDuration.Long,
        )
        // Clear the notification only if it is still the one just shown, so a newer reply stored
        // meanwhile is kept.
        if (SupportReplyWatcher.ready.value == latest) {
            SupportReplyWatcher.ready.value = null
        }
        // Dismissal or timeout only clears the notification; the conversation opens only on the
        // action.
        if (result == SnackbarResult.ActionPerformed) {
            handleAction(latest.conversationId)
        }
    }
}

/**
 * Snackbar body for the support-reply notification: a start-aligned message followed by
 * an action button.
 */
@Composable
internal fun SnackbarActionContent(
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
) {
    Row(
        modifier = Modifier.padding(start = 24.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(end = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onAction) {
            Text(actionLabel)
        }
    }
}
