package app.jalmetra.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.jalmetra.service.SteamOverlayClient
import app.jalmetra.ui.util.GameInvite
import app.jalmetra.ui.util.GameInviteNotificationManager

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Card shown on top of the current screen when a Steam friend sends a
 * join-game invite or a Rich Presence join. Sits in the TopEnd of the
 * enclosing [BoxScope].
 *
 * Driven by [GameInviteNotificationManager.pending]. Accept branches on
 * [app.jalmetra.ui.util.GameInvite.lobbyId] being non-null:
 *   • lobbyId == null → connection-string path,
 *     [SteamOverlayClient.acceptRichPresenceJoin].
 *   • lobbyId != null → lobby-invite path,
 *     [SteamOverlayClient.acceptInvite].
 * The reject path simply clears the surface; we don't broadcast anything
 * back.
 *
 * Presentation:
 *   • AnimatedVisibility for a slide and fade in/out tied to
 *     [notification] being non-null.
 *   • A flat surface with rounded corners, two-line heading + sub-label,
 *     then a two-button row at the bottom.
 *   • Inviter display name is resolved by walking
 *     [SteamOverlayClient.listFriends] once per inviter [GameInvite.fromSteamId];
 *     if the inviter isn't found or the lookup fails we fall back to the
 *     raw SteamID64 string.
 *   • While an accept is in flight both buttons are disabled; the state
 *     is reset and the surface cleared by [GameInviteNotificationManager.clear]
 *     once the accept returns.
 */
@Composable
fun BoxScope.GameInviteOverlay() {
    val notification by GameInviteNotificationManager.pending.collectAsState()
    var inviterName by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Re-resolve the inviter name whenever the inviter's SteamID changes.
    LaunchedEffect(notification?.fromSteamId) {
        inviterName = null
        // Clearing the name before the early return means a new or cleared invite never shows the
        // previous inviter's name. The effect is keyed on the SteamID, so a fresh invite from the
        // same friend keeps the resolved name.
        val id = notification?.fromSteamId ?: return@LaunchedEffect
        // Any failure in the friend lookup becomes null, which makes the heading fall back to the
        // raw SteamID64.
        val name = runCatching {
            SteamOverlayClient.listFriends()
                .firstOrNull { it.steamId == id }
                ?.name
        }.getOrNull()
        inviterName = name
    }

    // A slide offset equal to the full width makes the card enter from and leave past the right
    // edge.
    AnimatedVisibility(
        visible = notification != null,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(16.dp),
        enter = slideInHorizontally { it } + fadeIn(),
        exit = slideOutHorizontally { it } + fadeOut(),
    ) {
        // The content lambda still runs during the exit animation, after the pending invite has
        // become null, so the null case has to return here.
        val record = notification ?: return@AnimatedVisibility
        val shape = RoundedCornerShape(12.dp)
        Surface(
            shape = shape,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
            tonalElevation = 2.dp,
            shadowElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = inviterName ?: record.fromSteamId.toString(),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = "invited you to play",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // busy is set synchronously before launching, so the next recomposition
                    // disables both buttons against a second tap.
                    TextButton(
                        onClick = {
                            busy = true
                            scope.launch {
                                // The record is captured when Join is tapped, so the accept
                                // targets that invite even if the pending invite changes before
                                // this coroutine runs.
                                val lobbyId = record.lobbyId
                                val ok = if (lobbyId == null) {
                                    SteamOverlayClient.acceptRichPresenceJoin(
                                        record.fromSteamId,
                                        record.connectString,
                                    )
                                } else {
                                    SteamOverlayClient.acceptInvite(
                                        lobbyId,
                                        record.fromSteamId,
                                    )
                                }
                                Timber.i("GameInviteOverlay: accept -> $ok (lobby=$lobbyId)")
                                // busy is reset before clearing, so the next invite starts with
                                // both buttons enabled.
                                busy = false
                                // Clearing happens whether ok is true or false, so a failed accept
                                // also removes the card. The result is only logged.
                                GameInviteNotificationManager.clear()
                            }
                        },
                        enabled = !busy,
                    ) {
                        Text(if (busy) "Joining…" else "Join")
                    }
                    // Dismiss only clears the local card. Nothing is sent back to the inviter.
                    TextButton(
                        onClick = { GameInviteNotificationManager.clear() },
                        enabled = !busy,
                    ) {
                        Text("Dismiss")
                    }
                }
            }
        }
    }
}
