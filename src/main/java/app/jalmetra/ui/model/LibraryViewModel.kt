package app.jalmetra.ui.model

import android.content.Context
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.data.CommunityCompatibilitySummary
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.db.dao.StoreGameDao
import app.jalmetra.enums.AppType
import app.jalmetra.service.SteamService
import app.jalmetra.service.store.StoreGames
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.enums.SortOption
import app.jalmetra.ui.screen.library.GamePageInfo
import app.jalmetra.ui.screen.library.components.LibraryArtwork
import app.jalmetra.ui.screen.library.components.libraryArtwork
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.utils.DeviceGameStatsCache

import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.util.Locale

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * The view model of the library: the games of every store, read from their tables, and when each
 * was last played. It keeps the whole library and hands the screen one page more at a time of the
 * games that pass the search, in the chosen order.
 */
@HiltViewModel
class LibraryViewModel @Inject constructor(
    private val libraryPlayHistoryDao: LibraryPlayHistoryDao,
    private val steamAppDao: SteamAppDao,
    private val gogGameDao: GOGGameDao,
    private val epicGameDao: EpicGameDao,
    private val amazonGameDao: AmazonGameDao,
    private val storeGameDao: StoreGameDao,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /** Where the import of a game from the user's own folder stands. */
    sealed class CustomGameImportState {
        data object Idle : CustomGameImportState()

        /** The user is choosing the game's name for [folder]. */
        data class Naming(val folder: String) : CustomGameImportState()

        data class Imported(val name: String) : CustomGameImportState()

        data class Failed(val folder: String) : CustomGameImportState()
    }

    /** A library game with what its order is worked out from. */
    private data class Entry(val item: LibraryItem, val storeLastPlayed: Long)

    private val _state = MutableStateFlow(LibraryState())
    val state: StateFlow<LibraryState> = _state.asStateFlow()

    private val _importState = MutableStateFlow<CustomGameImportState>(CustomGameImportState.Idle)
    val importState: StateFlow<CustomGameImportState> = _importState.asStateFlow()

    private var entries: List<Entry> = emptyList()
    private var recommendedHero: LibraryItem? = null
    private var recommendedCards: List<LibraryItem> = emptyList()
    private var lastPlayed: Map<String, Long> = emptyMap()
    private var userSort = SortOption.RECENTLY_PLAYED
    private var sortBeforeSearch: SortOption? = null
    private var pages = 1

    init {
        viewModelScope.launch {
            loadLibrary()
            libraryPlayHistoryDao.getAll().collect { history ->
                lastPlayed = history.associate { it.appId to it.lastPlayed }
                publish()
            }
        }
        // The list follows every table it is built from: Steam's licences, product info and installs,
        // and each store's sync, installs and uninstalls are read again as they are stored.
        viewModelScope.launch {
            val tables = listOfNotNull(
                steamAppDao.observeOwnedAppIds(AppType.GAME),
                (context.applicationContext as? PluviaApp)?.appInfoDao?.observeIds(),
                gogGameDao.getAll(),
                epicGameDao.observeIds(),
                amazonGameDao.observeAppIds(),
                storeGameDao.observeAll(),
            )
            combine(tables) { }.conflate().collect { loadLibrary() }
        }
    }

    /** Narrows the list to the games whose name holds [query]; the order while searching is the one from before. */
    fun onSearchQuery(query: String) {
        val searching = query.isNotBlank()
        if (searching && !_state.value.isSearching) sortBeforeSearch = userSort
        if (!searching) sortBeforeSearch = null
        pages = 1
        _state.update { it.copy(searchQuery = query, isSearching = searching) }
        publish()
    }

    fun onSortChanged(option: SortOption) {
        userSort = option
        pages = 1
        publish()
    }

    /** Shows or leaves out the games of [source]. */
    fun onSourceFilter(source: GameSource, shown: Boolean) {
        pages = 1
        _state.update { it.copy(hiddenSources = if (shown) it.hiddenSources - source else it.hiddenSources + source) }
        publish()
    }

    fun onInstalledOnly(installedOnly: Boolean) {
        pages = 1
        _state.update { it.copy(installedOnly = installedOnly) }
        publish()
    }

    fun onClearFilters() {
        pages = 1
        _state.update { it.copy(hiddenSources = emptySet(), installedOnly = false) }
        publish()
    }

    /**
     * Shows the store's recommendations with the games: the day's [hero] first, the [cards] after
     * the last game. Neither shows while a search or a filter narrows the list.
     */
    fun setRecommendations(hero: LibraryItem?, cards: List<LibraryItem>) {
        recommendedHero = hero
        recommendedCards = cards
        publish()
    }

    /** Loads [delta] more pages (a negative one drops pages, one always stays). */
    fun onPageChange(delta: Int) {
        pages = (pages + delta).coerceAtLeast(1)
        publish()
    }

    /** Reads every store's table again, and the community's stats when they are stale. */
    fun onRefresh() {
        viewModelScope.launch {
            _state.update { it.copy(isRefreshing = true) }
            loadLibrary()
            _state.update { it.copy(isRefreshing = false, imageRefreshCounter = it.imageRefreshCounter + 1) }
        }
    }

    /** Starts the import of the game in [folder]: it is named next, unless it holds no Windows program. */
    fun onCustomGameFolderPicked(folder: String) {
        _importState.value = if (CustomGameScanner.findExecutable(File(folder)) != null) {
            CustomGameImportState.Naming(folder)
        } else {
            CustomGameImportState.Failed(folder)
        }
    }

    /** Adds the game in [folder] under [name] and lists it. */
    fun importCustomGame(folder: String, name: String) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { CustomGameScanner.add(File(folder), name.trim().ifEmpty { File(folder).name }) }
            _importState.value = result.fold(
                { CustomGameImportState.Imported(it.name) },
                { CustomGameImportState.Failed(folder) },
            )
            loadLibrary()
        }
    }

    fun dismissCustomGameImport() {
        _importState.value = CustomGameImportState.Idle
    }

    /** What the game page shows of [appId], from its store's table; null when no table knows it. */
    suspend fun gamePage(appId: String): GamePageInfo? = withContext(Dispatchers.IO) {
        val source = GameSource.entries.firstOrNull { it.matches(appId) } ?: return@withContext null
        val storeId = source.idOf(appId)
        val id = storeId.toIntOrNull() ?: 0
        val history = libraryPlayHistoryDao.getAll().first().firstOrNull { it.appId == appId }?.lastPlayed ?: 0L
        fun page(name: String, developer: String, release: Long, installed: Boolean, size: Long, dir: String, description: String = "") =
            GamePageInfo(
                item = LibraryItem(appId, name, source, installed),
                display = GameDisplayInfo(id, name, developer, release),
                storeId = storeId,
                sizeBytes = size,
                installDir = dir.takeIf { it.isNotEmpty() }?.let(::File),
                description = description,
                lastPlayed = history,
            )
        runCatching {
            when (source) {
                GameSource.STEAM -> steamAppDao.findApp(id)?.let { app ->
                    val installed = SteamService.getInstalledApp(id)?.isDownloaded == true
                    val dir = if (installed) runCatching { SteamService.getAppDirPath(id) }.getOrDefault("") else ""
                    page(app.name, app.developer, app.releaseDate, installed, 0L, dir)
                }
                GameSource.GOG -> gogGameDao.getById(storeId)?.let {
                    page(it.title, it.developer, releaseSeconds(it.releaseDate), it.isInstalled, if (it.isInstalled) it.installSize else it.downloadSize, it.installPath, it.description)
                }
                GameSource.EPIC -> epicGameDao.getAllAsList().firstOrNull { it.id == id }?.let {
                    page(it.title, it.developer, releaseSeconds(it.releaseDate), it.isInstalled, if (it.isInstalled) it.installSize else it.downloadSize, it.installPath, it.description)
                }
                GameSource.AMAZON -> amazonGameDao.getAllAsList().firstOrNull { it.appId == id }?.let {
                    page(it.title, it.developer, releaseSeconds(it.releaseDate), it.isInstalled, if (it.isInstalled) it.installSize else it.downloadSize, it.installPath)
                }
                GameSource.CUSTOM_GAME -> CustomGameScanner.all().firstOrNull { it.id == id }?.let {
                    page(it.name, "", 0L, true, File(it.path).walkTopDown().filter(File::isFile).sumOf(File::length), it.path)
                }
                else -> storeGameDao.observeAll().first().firstOrNull { it.appId == id && it.source == source.name }?.let {
                    page(it.title, it.developer, releaseSeconds(it.releaseDate), it.isInstalled, if (it.isInstalled) it.installSize else it.downloadSize, it.installPath)
                }
            }
        }.onFailure { Timber.w(it, "Game page: %s not read", appId) }.getOrNull()
    }

    /**
     * Removes the installed files of [page]'s game and records it as not installed, in its store's
     * table; a custom game leaves the library and keeps its folder. False when the store's table
     * cannot record it here.
     */
    suspend fun uninstall(page: GamePageInfo): Boolean = withContext(Dispatchers.IO) {
        val item = page.item
        val id = page.display.gameId
        val removed = when (item.gameSource) {
            GameSource.STEAM -> (context.applicationContext as? PluviaApp)?.appInfoDao?.deleteApp(id) != null
            GameSource.GOG -> {
                gogGameDao.updateInstallState(page.storeId, false, "", 0)
                gogGameDao.setInstalledDlcIds(page.storeId, emptyList())
                true
            }
            GameSource.CUSTOM_GAME -> {
                PrefManager.customGames = kotlinx.serialization.json.Json.encodeToString(
                    kotlinx.serialization.builtins.ListSerializer(CustomGameScanner.CustomGame.serializer()),
                    CustomGameScanner.all().filter { it.id != id },
                )
                true
            }
            // The game's DLCs were installed into its folder, so they go with it.
            GameSource.EPIC -> epicGameDao.getAllAsList().let { games ->
                games.firstOrNull { it.id == id }?.also { game ->
                    games.filter { it.id == id || it.isDLC && it.baseGameAppName == game.appName }
                        .forEach { epicGameDao.insert(it.copy(isInstalled = false, installPath = "", installSize = 0)) }
                }
            } != null
            GameSource.AMAZON -> amazonGameDao.getAllAsList().firstOrNull { it.appId == id }
                ?.let { amazonGameDao.insert(it.copy(isInstalled = false, installPath = "", installSize = 0)) } != null
            else -> storeGameDao.observeAll().first().firstOrNull { it.appId == id && it.source == item.gameSource.name }?.let {
                StoreGames.adapter(it)?.onUninstall(context, it)
                storeGameDao.update(it.copy(isInstalled = false, installPath = "", installSize = 0))
            } != null
        }
        if (removed && item.gameSource != GameSource.CUSTOM_GAME) page.installDir?.deleteRecursively()
        if (removed) loadLibrary()
        removed
    }

    private suspend fun loadLibrary() {
        val read = withContext(Dispatchers.IO) {
            val all = mutableListOf<Entry>()
            runCatching {
                steamAppDao.getOwnedAppIds(AppType.GAME).mapNotNull { steamAppDao.findApp(it) }.forEach { app ->
                    val installed = SteamService.getInstalledApp(app.id)?.isDownloaded == true
                    all += Entry(LibraryItem("STEAM_${app.id}", app.name, GameSource.STEAM, installed), 0L)
                }
            }.onFailure { Timber.w(it, "Library: Steam games not read") }
            runCatching {
                gogGameDao.getAllAsList().filter { !it.hidden }.forEach { game ->
                    libraryArtwork["GOG_${game.id}"] = LibraryArtwork(game.verticalCoverUrl, game.backgroundUrl, game.imageUrl)
                    all += Entry(LibraryItem("GOG_${game.id}", game.title, GameSource.GOG, game.isInstalled), game.lastPlayed)
                }
            }.onFailure { Timber.w(it, "Library: GOG games not read") }
            runCatching {
                epicGameDao.getAllAsList().filter { !it.isDLC }.forEach { game ->
                    libraryArtwork["EPIC_${game.id}"] = LibraryArtwork(game.artPortrait, game.artCover, game.artCover)
                    all += Entry(LibraryItem("EPIC_${game.id}", game.title, GameSource.EPIC, game.isInstalled), game.lastPlayed)
                }
            }.onFailure { Timber.w(it, "Library: Epic games not read") }
            runCatching {
                amazonGameDao.getAllAsList().forEach { game ->
                    libraryArtwork["AMAZON_${game.appId}"] = LibraryArtwork(game.artUrl, game.heroUrl, game.artUrl)
                    all += Entry(LibraryItem("AMAZON_${game.appId}", game.title, GameSource.AMAZON, game.isInstalled), game.lastPlayed)
                }
            }.onFailure { Timber.w(it, "Library: Amazon games not read") }
            runCatching {
                storeGameDao.observeAll().first().forEach { game ->
                    val source = GameSource.entries.firstOrNull { it.name == game.source } ?: return@forEach
                    val appId = "${source.name}_${game.appId}"
                    libraryArtwork[appId] = LibraryArtwork(game.coverUrl, game.heroUrl, game.iconUrl)
                    all += Entry(LibraryItem(appId, game.title, source, game.isInstalled), game.lastPlayed)
                }
            }.onFailure { Timber.w(it, "Library: store games not read") }
            runCatching {
                CustomGameScanner.scanAsLibraryItems().forEach { all += Entry(it, 0L) }
            }.onFailure { Timber.w(it, "Library: custom games not read") }
            all
        }
        entries = read
        _state.update { it.copy(isLoading = false) }
        publish()
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                DeviceGameStatsCache.refreshIfStale(PrefManager.optimizeDeviceId, Build.MODEL.orEmpty(), false)
            }
            publish()
        }
    }

    /** Filters, orders and pages the library into the state. */
    private fun publish() {
        val current = _state.value
        val query = current.searchQuery.trim().lowercase(Locale.ROOT)
        val stats = DeviceGameStatsCache.getAll()
        val compatibility = entries.associate { entry ->
            val item = entry.item
            item.name to CommunityCompatibilitySummary.of(stats[item.gameSource]?.get(item.gameSource.idOf(item.appId))?.ratings)
        }
        val matching = entries.filter { (entry, _) ->
            (query.isEmpty() || query in entry.name.lowercase(Locale.ROOT)) &&
                entry.gameSource !in current.hiddenSources && (!current.installedOnly || entry.isInstalled)
        }
        val sort = LibrarySortUtils.effectiveSortOption(current.isSearching, userSort, sortBeforeSearch)
        val name: (Entry) -> String = { it.item.name }
        val installed: (Entry) -> Boolean = { it.item.isInstalled }
        val comparator = when (sort) {
            SortOption.RECENTLY_PLAYED -> LibrarySortUtils.recentlyPlayedComparator(name, installed) { entry ->
                (lastPlayed[entry.item.appId] ?: entry.storeLastPlayed).takeIf { it > 0 }
            }
            SortOption.COMPATIBILITY -> LibrarySortUtils.compatibilityComparator(name, installed) { compatibility[it.item.name] }
            SortOption.ALPHABETICAL -> compareBy { it.item.name.lowercase(Locale.ROOT) }
        }
        val sorted = matching.sortedWith(comparator)
        val page = sorted.take(pages * PAGE_SIZE).map(Entry::item)
        val narrowed = current.isSearching || current.installedOnly || current.hiddenSources.isNotEmpty()
        val shown = when {
            narrowed -> page
            // The cards follow the last game, once every game is loaded.
            page.size == sorted.size -> listOfNotNull(recommendedHero) + page + recommendedCards
            else -> listOfNotNull(recommendedHero) + page
        }
        _state.update {
            it.copy(
                appInfoList = shown,
                totalAppsInFilter = sorted.size + if (narrowed) 0 else listOfNotNull(recommendedHero).size + recommendedCards.size,
                sortOption = userSort,
                compatibilityMap = compatibility.filterValues { summary -> summary.verdictLoaded },
                deviceStats = stats,
            )
        }
    }

    private companion object {
        const val PAGE_SIZE = 60

        /** A store's release date ("2015-09-10", or with a time after it) in epoch seconds; 0 when unreadable. */
        fun releaseSeconds(date: String): Long =
            runCatching { java.time.LocalDate.parse(date.take(10)).toEpochDay() * 86_400L }.getOrDefault(0L)
    }
}
