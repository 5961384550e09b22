package app.jalmetra.ui.screen.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import app.jalmetra.R
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.PluviaTheme

/**
 * The in-game system menu: the overlay, on-screen controls and Windows-program picker, the
 * fullscreen, orientation, frame-rate and pause toggles, the settings and leaving the game. Each
 * entry closes nothing by itself; the host decides with [onDismissRequest].
 */
@Composable
fun SystemMenu(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    onToggleOverlay: () -> Unit,
    onOpenInputControls: () -> Unit,
    onOpenWinePicker: () -> Unit,
    isFullscreen: Boolean,
    isPortrait: Boolean,
    showFps: Boolean,
    isPaused: Boolean,
    onToggleFullscreen: () -> Unit,
    onToggleOrientation: () -> Unit,
    onToggleFps: () -> Unit,
    onTogglePause: () -> Unit,
    onOpenSettings: () -> Unit,
    onExitGame: () -> Unit,
) {
    if (!visible) return
    Dialog(onDismissRequest = onDismissRequest) {
        Surface(shape = PluviaTheme.shape(16.dp), color = MaterialTheme.colorScheme.surface) {
            Column(modifier = Modifier.width(320.dp).padding(vertical = 8.dp)) {
                Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.system_menu_title), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    RingIconButton(onClick = onDismissRequest, content = `ComposableSingletons$SystemMenuKt`.`lambda$_305922815`)
                }
                SystemMenuEntry(stringResource(R.string.system_menu_overlay), onToggleOverlay)
                SystemMenuEntry(stringResource(R.string.system_menu_input_controls), onOpenInputControls)
                SystemMenuEntry(stringResource(R.string.system_menu_wine_picker), onOpenWinePicker)
                SystemMenuEntry(stringResource(R.string.system_menu_fullscreen), onToggleFullscreen, isFullscreen)
                Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(if (isPortrait) R.string.system_menu_portrait else R.string.system_menu_landscape),
                        modifier = Modifier.weight(1f),
                    )
                    RingIconButton(onClick = onToggleOrientation, content = `ComposableSingletons$SystemMenuKt`.`lambda$1251258776`)
                }
                SystemMenuEntry(stringResource(R.string.system_menu_show_fps), onToggleFps, showFps)
                SystemMenuEntry(stringResource(R.string.system_menu_pause), onTogglePause, isPaused)
                SystemMenuEntry(stringResource(R.string.system_menu_settings), onOpenSettings)
                SystemMenuEntry(stringResource(R.string.system_menu_exit_game), onExitGame)
            }
        }
    }
}

/** A menu row; with [checked] it is a toggle and shows its state. */
@Composable
private fun SystemMenuEntry(label: String, onClick: () -> Unit, checked: Boolean? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().ringClickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        if (checked != null) Switch(checked = checked, onCheckedChange = { onClick() })
    }
}
