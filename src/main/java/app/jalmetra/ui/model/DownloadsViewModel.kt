package app.jalmetra.ui.model

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.jalmetra.data.GameSource
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.service.download.GameDownloadService.DownloadStatus
import app.jalmetra.service.store.StoreGames
import app.jalmetra.ui.data.CancelConfirmation
import app.jalmetra.ui.data.DownloadItemState
import app.jalmetra.ui.data.DownloadsState

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The view model of the downloads screen: the running and finished downloads of every store,
 * named from the stores' game tables. While one runs, its progress is read twice a second.
 */
@HiltViewModel
class DownloadsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val steamAppDao: SteamAppDao,
    private val epicGameDao: EpicGameDao,
    private val gogGameDao: GOGGameDao,
    private val amazonGameDao: AmazonGameDao,
) : ViewModel() {
    private val _state = MutableStateFlow(DownloadsState())
    val state: StateFlow<DownloadsState> = _state.asStateFlow()

    private val titles = HashMap<String, String>()

    init {
        viewModelScope.launch {
            GameDownloadService.downloads.collectLatest { entries ->
                do {
                    val items = entries.map { entry ->
                        val info = entry.info
                        DownloadItemState(
                            key = entry.key,
                            source = entry.source,
                            gameId = entry.gameId,
                            title = titles.getOrPut(entry.key) { titleOf(entry.source, entry.gameId) },
                            status = entry.status,
                            progress = if (entry.status == DownloadStatus.COMPLETED) 1f else info?.progress ?: 0f,
                            bytesDownloaded = info?.bytesDownloaded ?: 0L,
                            totalBytes = info?.totalExpectedBytes ?: 0L,
                            statusMessage = info?.statusMessage,
                        )
                    }
                    _state.update { it.copy(downloads = items.associateBy { item -> item.key }) }
                    val running = entries.any { it.status == DownloadStatus.DOWNLOADING }
                    if (running) delay(500)
                } while (running)
            }
        }
    }

    // The store's own name for the game, or its id when its library doesn't know it.
    private suspend fun titleOf(source: GameSource, gameId: String): String {
        val id = gameId.toIntOrNull()
        val title = when (source) {
            GameSource.STEAM -> id?.let { steamAppDao.findApp(it)?.name }
            GameSource.GOG -> gogGameDao.getById(gameId)?.title
            GameSource.EPIC -> epicGameDao.getAllAsList().firstOrNull { it.id == id }?.title
            GameSource.AMAZON -> amazonGameDao.getAllAsList().firstOrNull { it.appId == id }?.title
            else -> id?.let { StoreGames.game(it)?.title }
        }
        return title?.takeIf { it.isNotBlank() } ?: gameId
    }

    fun onPauseDownload(item: DownloadItemState) = GameDownloadService.pauseDownload(context, item.key)

    fun onResumeDownload(item: DownloadItemState) = GameDownloadService.resumeDownload(context, item.key)

    /** Asks first; [onConfirmCancel] cancels. */
    fun onCancelDownload(item: DownloadItemState) = _state.update { it.copy(cancelConfirmation = CancelConfirmation(item)) }

    fun onPauseAll() = _state.value.downloads.values.forEach { onPauseDownload(it) }

    fun onResumeAll() = _state.value.downloads.values.forEach { onResumeDownload(it) }

    fun onCancelAll() = _state.update { it.copy(cancelConfirmation = CancelConfirmation(null)) }

    fun onConfirmCancel() {
        val confirmation = _state.value.cancelConfirmation ?: return
        _state.update { it.copy(cancelConfirmation = null) }
        val items = confirmation.item?.let { listOf(it) }
            ?: _state.value.downloads.values.filter { it.status != DownloadStatus.COMPLETED }
        items.forEach { GameDownloadService.cancelDownload(context, it.key) }
    }

    fun onDismissCancel() = _state.update { it.copy(cancelConfirmation = null) }

    fun onClearFinished() = GameDownloadService.clearFinished()
}
