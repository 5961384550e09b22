package app.jalmetra.ui.screen.downloads

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.service.download.GameDownloadService.DownloadStatus
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.dialog.MessageDialog
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.component.topbar.BackButton
import app.jalmetra.ui.data.DownloadItemState
import app.jalmetra.ui.model.DownloadsViewModel
import app.jalmetra.utils.StorageUtils

/**
 * The downloads screen: every store's downloads, each with its progress and its pause, resume
 * and cancel buttons, and actions over them all. A cancel is confirmed first.
 */
@Composable
fun HomeDownloadsScreen(
    viewModel: DownloadsViewModel,
    onBack: () -> Unit,
    onOpenGame: (DownloadItemState) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val items = state.downloads.values.toList()
    val onResumeDownload = remember(viewModel) { HomeDownloadsResumeDownload(viewModel) }
    val onPauseDownload = remember(viewModel) { HomeDownloadsPauseDownload(viewModel) }
    val onCancelDownload = remember(viewModel) { HomeDownloadsCancelDownload(viewModel) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.downloads_title)) },
                navigationIcon = { BackButton(onClick = onBack) },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                RingTextButton(onClick = HomeDownloadsPauseAll(viewModel)) { Text(stringResource(R.string.downloads_pause_all)) }
                RingTextButton(onClick = HomeDownloadsResumeAll(viewModel)) { Text(stringResource(R.string.downloads_resume_all)) }
                RingTextButton(onClick = HomeDownloadsCancelAll(viewModel)) { Text(stringResource(R.string.downloads_cancel_all)) }
                RingTextButton(onClick = HomeDownloadsClearFinished(viewModel)) { Text(stringResource(R.string.downloads_clear_finished)) }
            }
            if (items.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.downloads_empty), style = MaterialTheme.typography.bodyLarge)
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The split-out pieces of `items(items, key = { it.key }) { DownloadItemCard(...) }`.
                    @Suppress("UNCHECKED_CAST")
                    items(
                        count = items.size,
                        key = DownloadsContentItemsDefault2({ it.key }, items),
                        contentType = DownloadsContentItemsDefault3(DownloadsContentItemsDefault1, items),
                        itemContent = DownloadsContentItemsDefault4(items, onOpenGame, onResumeDownload, onPauseDownload, onCancelDownload)
                            as @Composable LazyItemScope.(Int) -> Unit,
                    )
                }
            }
        }
    }

    state.cancelConfirmation?.let { confirmation ->
        MessageDialog(
            visible = true,
            onDismiss = viewModel::onDismissCancel,
            onConfirmClick = viewModel::onConfirmCancel,
            onDismissClick = viewModel::onDismissCancel,
            confirmBtnText = stringResource(R.string.downloads_cancel),
            dismissBtnText = stringResource(R.string.downloads_keep),
            title = stringResource(R.string.downloads_cancel_title),
            message = confirmation.item?.let { stringResource(R.string.downloads_cancel_text, it.title) }
                ?: stringResource(R.string.downloads_cancel_all_text),
        )
    }
}

/** One download: its game's name (which opens the game), its state and progress, and its buttons. */
@Composable
fun DownloadItemCard(
    item: DownloadItemState,
    onOpenGame: () -> Unit,
    onResumeDownload: () -> Unit,
    onPauseDownload: () -> Unit,
    onCancelDownload: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.ringClickable(onClick = onOpenGame),
            )
            val status = when (item.status) {
                DownloadStatus.QUEUED -> stringResource(R.string.downloads_status_queued)
                DownloadStatus.PAUSED -> stringResource(R.string.downloads_status_paused)
                DownloadStatus.COMPLETED -> stringResource(R.string.downloads_status_completed)
                DownloadStatus.DOWNLOADING -> item.statusMessage ?: stringResource(R.string.downloading)
            }
            Text(text = status, style = MaterialTheme.typography.bodyMedium)
            LinearProgressIndicator(progress = { item.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            if (item.totalBytes > 0) {
                Text(
                    text = stringResource(
                        R.string.downloads_bytes,
                        StorageUtils.formatBinarySize(item.bytesDownloaded),
                        StorageUtils.formatBinarySize(item.totalBytes),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                when (item.status) {
                    DownloadStatus.DOWNLOADING, DownloadStatus.QUEUED ->
                        RingTextButton(onClick = onPauseDownload) { Text(stringResource(R.string.downloads_pause)) }
                    DownloadStatus.PAUSED ->
                        RingTextButton(onClick = onResumeDownload) { Text(stringResource(R.string.downloads_resume)) }
                    DownloadStatus.COMPLETED -> Unit
                }
                if (item.status != DownloadStatus.COMPLETED) {
                    RingTextButton(onClick = onCancelDownload) { Text(stringResource(R.string.downloads_cancel)) }
                }
            }
        }
    }
}
