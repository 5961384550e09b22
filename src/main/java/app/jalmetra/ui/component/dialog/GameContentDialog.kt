package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.component.RingCheckbox
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.ui.theme.PlainAlertDialog

/** One line of the install dialog: the game or a DLC, its sizes and whether it is picked. */
data class GameContentRow(
    val productId: String,
    val title: String,
    val downloadSize: Long,
    val installSize: Long,
    val statusLabel: String? = null,
    val alreadyInstalled: Boolean,
    val selected: Boolean,
    val canInstall: Boolean,
)

/** The size line of an install: the sizes as shown, and the bytes the space check compares. */
data class InstallSizeInfo(
    val downloadSize: String,
    val installSize: String,
    val availableSpace: String,
    val installBytes: Long,
    val availableBytes: Long,
)

/**
 * The install dialog of a store game: its [rows] (the game, then its DLCs) to tick, the size line
 * [spaceText], and Install, enabled by [hasEnoughSpace]. A [blockedMessage] (the list could not be
 * read) shows with a Retry button.
 */
@Composable
fun GameContentDialog(
    displayInfo: GameDisplayInfo,
    scrollState: ScrollState,
    loading: Boolean,
    rows: List<GameContentRow>,
    onToggleRow: (String, Boolean) -> Unit,
    formatSize: (Long) -> String,
    spaceText: String,
    hasEnoughSpace: Boolean,
    onInstallClick: () -> Unit,
    onDismissRequest: () -> Unit,
    blockedMessage: String? = null,
    onRetry: (() -> Unit)? = null,
    showSelectAll: Boolean = false,
    allSelected: Boolean = false,
    onSelectAllChanged: () -> Unit = {},
) {
    PlainAlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(displayInfo.name) },
        text = {
            if (loading) CircularProgressIndicator() else Column(modifier = Modifier.verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (showSelectAll) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RingCheckbox(checked = allSelected, onCheckedChange = { onSelectAllChanged() })
                        Text(stringResource(R.string.game_content_select_all))
                    }
                }
                for (row in rows) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        RingCheckbox(
                            checked = row.selected || row.alreadyInstalled,
                            onCheckedChange = { onToggleRow(row.productId, it) },
                            enabled = row.canInstall,
                        )
                        Column(modifier = Modifier.padding(start = 4.dp)) {
                            Text(row.title, style = MaterialTheme.typography.bodyLarge)
                            Text(
                                text = if (row.alreadyInstalled) {
                                    stringResource(R.string.installed)
                                } else {
                                    stringResource(R.string.game_content_sizes, formatSize(row.downloadSize), formatSize(row.installSize))
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                            row.statusLabel?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
                blockedMessage?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                    onRetry?.let { RingTextButton(onClick = it) { Text(stringResource(R.string.retry)) } }
                }
                Text(spaceText, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            RingTextButton(onClick = onInstallClick, enabled = !loading && hasEnoughSpace) { Text(stringResource(R.string.install)) }
        },
        dismissButton = {
            RingTextButton(onClick = onDismissRequest) { Text(stringResource(R.string.cancel)) }
        },
    )
}
