/*
 * A modal dialog that asks the player how to proceed with a game that uses anti-cheat. It reports
 * the decision through one callback as one of three AnticheatGate choices. Taps outside the dialog
 * are ignored. The checkbox state is the only thing that gates PLAY. A focus effect moves input
 * focus onto the checkbox once the dialog window is focused, so keyboard or controller users start
 * there.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.launch.AnticheatGate
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingCheckbox
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedDialogSurface
import kotlinx.coroutines.delay

/**
 * Shown before launching a game that uses anti-cheat. The player must tick the confirm
 * checkbox before the play button is enabled.
 */
@OptIn(ExperimentalLayoutApi::class)
@Suppress("ktlint:standard:function-naming")
@Composable
fun AnticheatWarningDialog(
    onChoice: (AnticheatGate.Choice) -> Unit,
) {
    // rememberSaveable keeps the tick across configuration changes such as rotation, so the player
    // does not have to confirm again. It starts unticked whenever the dialog enters composition
    // fresh.
    var accepted by rememberSaveable { mutableStateOf(false) }
    // Keyed on onChoice, so the lambda is rebuilt only when the caller passes a new callback.
    // Dialog calls it on back press, because only outside-click dismissal is switched off.
    val onDismissRequest = remember(onChoice) { { onChoice(AnticheatGate.Choice.CANCEL) } }
    // With usePlatformDefaultWidth off, the surface below sets its own width, 92% of the available
    // width, instead of using the platform dialog width.
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .wrapContentHeight(),
            shape = RoundedCornerShape(20.dp),
            color = PluviaTheme.colors.surfaceElevated,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                // weight(1f, fill = false) lets the text block shrink and scroll when height is
                // short, so the button row below stays on screen. When there is room, it takes
                // only the height it needs.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = stringResource(R.string.anticheat_warning_title),
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                    Text(
                        text = stringResource(R.string.anticheat_warning_message),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(bottom = 16.dp),
                    )
                    val focusRequester = remember { FocusRequester() }
                    val windowInFocus = LocalWindowInfo.current.isWindowFocused
                    // Move focus to the checkbox once the dialog window has focus
                    LaunchedEffect(windowInFocus) {
                        // Nothing happens while the window lacks focus. The effect restarts when
                        // windowInFocus flips to true.
                        if (!windowInFocus) return@LaunchedEffect
                        delay(100)
                        // requestFocus throws if the requester is not yet attached to a composed
                        // node. runCatching turns that into a no-op, so a failed attempt just
                        // leaves focus where it was.
                        runCatching { focusRequester.requestFocus() }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This modifier ties the checkbox to the focusRequester that the effect
                        // above targets.
                        RingCheckbox(
                            checked = accepted,
                            onCheckedChange = { checked: Boolean -> accepted = checked },
                            modifier = Modifier.focusRequester(focusRequester),
                        )
                        Text(
                            text = stringResource(R.string.anticheat_warning_accept),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
                // FlowRow wraps the three buttons onto another line when their combined width
                // exceeds the dialog, while keeping them aligned to the end.
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // This button and back-press dismissal both send CANCEL, so the caller sees
                    // one outcome for either path.
                    val onCancel = remember(onChoice) { { onChoice(AnticheatGate.Choice.CANCEL) } }
                    RingTextButton(onClick = onCancel) {
                        Text(text = stringResource(R.string.do_not_launch))
                    }
                    // PLAY_WITHOUT does not depend on the checkbox and is always clickable.
                    val onPlayWithout = remember(onChoice) { { onChoice(AnticheatGate.Choice.PLAY_WITHOUT) } }
                    RingTextButton(
                        onClick = onPlayWithout,
                        modifier = Modifier.padding(start = 8.dp),
                    ) {
                        Text(text = stringResource(R.string.anticheat_warning_play_without))
                    }
                    val onPlay = remember(onChoice) { { onChoice(AnticheatGate.Choice.PLAY) } }
                    // Enabled follows accepted on every recomposition. Unticked means PLAY is
                    // disabled; ticking it enables PLAY; unticking it disables PLAY again.
                    RingButton(
                        onClick = onPlay,
                        enabled = accepted,
                        modifier = Modifier.padding(start = 8.dp),
                    ) {
                        Text(text = stringResource(R.string.anticheat_warning_play))
                    }
                }
            }
        }
    }
}
