package app.jalmetra.ui.screen.library

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.events.AndroidEvent
import app.jalmetra.events.AndroidEvent.KeyEvent
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.Scrollbar
import app.jalmetra.ui.components.rememberCustomGameFolderPicker
import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.data.communityCompatibilityFor
import app.jalmetra.ui.data.statsFor
import app.jalmetra.ui.enums.PaneType
import app.jalmetra.ui.enums.SortOption
import app.jalmetra.ui.model.GogRecommendationsViewModel
import app.jalmetra.ui.model.LibraryViewModel
import app.jalmetra.ui.model.toLibraryItem
import app.jalmetra.ui.screen.library.components.AppItem
import app.jalmetra.ui.screen.library.components.CarouselEmptyState
import app.jalmetra.ui.screen.library.components.LibraryCarouselPane
import app.jalmetra.ui.screen.library.components.RecommendationDisclosure
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.util.UiSoundCues

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The grid tiles' least widths: portrait capsules, and banners for the hero layout. */
private const val CAPSULE_WIDTH_DP = 110
private const val HERO_WIDTH_DP = 260

/** How long typing rests before the search runs. */
private const val SEARCH_DEBOUNCE_MS = 250

/** The least number of grid columns a page jump counts with. */
private const val MIN_COLUMNS = 2

/** How many recommended store cards follow the games. */
private const val REC_CARDS = 12

/** Shoulder keys repeat no faster than this. */
private const val KEY_REPEAT_MS = 150L

private const val KEY_SCREEN = 0x4c1b0083
private const val KEY_CONTENT = 0x4c1b0067

/**
 * Runs [content] in [composer] as one restartable group, the way a composable lambda's body runs;
 * the screen's lambda classes, which get the composer handed in, draw through it.
 */
internal fun composeIn(composer: Composer, changed: Int, key: Int, content: @Composable () -> Unit) {
    composableLambdaInstance(key, true, content).invoke(composer, changed)
}

/**
 * The home screen: the games of every store in the theme's layout (a grid of capsules or
 * banners, the classic carousel or the shelf), with the search, the sort and the filters, the
 * store's recommendations among them, and the import of a game from the user's own folder.
 * Choosing a game calls [onNavigate] with its app id; choosing a recommendation tells where it
 * comes from before its store page opens. [launchApp] plays a game; the loading dialog's setters
 * show the work of an import.
 */
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    recommendationsViewModel: GogRecommendationsViewModel,
    launchApp: (Context, String) -> Unit,
    onNavigate: (String) -> Unit,
    setLoadingMessage: (String) -> Unit,
    setLoadingProgress: (Float) -> Unit,
    setLoadingVisible: (Boolean) -> Unit,
    onOpenDownloads: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
) {
    val uriHandler = LocalUriHandler.current
    val recommendations by recommendationsViewModel.state.collectAsState()
    LaunchedEffect(recommendations) {
        viewModel.setRecommendations(
            recommendations.hero?.toLibraryItem(),
            recommendations.cards.take(REC_CARDS).map { it.toLibraryItem() },
        )
    }
    var disclosureFor by rememberSaveable { mutableStateOf<String?>(null) }
    val folderPicker = rememberCustomGameFolderPicker(viewModel::onCustomGameFolderPicked)
    val layout = PluviaTheme.layout.libraryLayout
    val paneType = if (layout == "list") PaneType.GRID_HERO else PaneType.GRID_CAPSULE

    // The options sheet's ways to the downloads and the settings, past the body's fixed parameters.
    CompositionLocalProvider(LocalLibraryRoutes provides (onOpenDownloads to onOpenSettings)) { LibraryScreenKtExternalSyntheticLambda83(
        viewModel,
        launchApp,
        { appId: String ->
            if (recommendationsViewModel.storeUrlOf(appId) != null) disclosureFor = appId else onNavigate(appId)
        },
        setLoadingMessage,
        setLoadingProgress,
        setLoadingVisible,
        { recommendationsViewModel.load(forceRefresh = true) },
        { recommendationsViewModel.load(forceRefresh = false) },
        { folderPicker.launchPicker() },
        layout == "carousel" || layout == "row",
        layout == "row",
        CAPSULE_WIDTH_DP,
        HERO_WIDTH_DP,
        paneType.ordinal,
    )(currentComposer, 0) }

    disclosureFor?.let { appId ->
        RecommendationDisclosure(
            onOpenStore = {
                recommendationsViewModel.storeUrlOf(appId)?.let { runCatching { uriHandler.openUri(it) } }
                disclosureFor = null
            },
            onDismiss = { disclosureFor = null },
        )
    }
}

/**
 * The screen's body: it follows the library's state and hands the content its callbacks, the
 * view model's own and the screen's ([launchApp], [open], the loading dialog's setters, the
 * recommendations' reloads and the folder picker).
 */
@Suppress("UNCHECKED_CAST")
internal fun libraryScreenAction83(
    viewModel: LibraryViewModel,
    launchApp: Function2<*, *, *>,
    open: Function1<*, *>,
    setLoadingMessage: Function1<*, *>,
    setLoadingProgress: Function1<*, *>,
    setLoadingVisible: Function1<*, *>,
    reloadRecommendations: Function0<*>,
    retryRecommendations: Function0<*>,
    addCustomGame: Function0<*>,
    carousel: Boolean,
    shelf: Boolean,
    capsuleWidthDp: Int,
    heroWidthDp: Int,
    paneOrdinal: Int,
    composer: Composer,
    changed: Int,
): Unit = composeIn(composer, changed, KEY_SCREEN) {
    val state by viewModel.state.collectAsState()
    val importState by viewModel.importState.collectAsState()
    var savedFocus by rememberSaveable { mutableIntStateOf(0) }
    val gridState = rememberLazyGridState()
    val sheetState = rememberModalBottomSheetState()
    val source: (GameSource) -> (Boolean) -> Unit = { s -> { shown -> viewModel.onSourceFilter(s, shown) } }
    LibraryScreenKtExternalSyntheticLambda67(
        state, gridState, sheetState, importState,
        launchApp, open, setLoadingMessage, setLoadingProgress, setLoadingVisible,
        viewModel::onSearchQuery,
        viewModel::importCustomGame,
        viewModel::onSortChanged,
        viewModel::onPageChange,
        { index: Int -> savedFocus = index },
        {
            viewModel.onRefresh()
            reloadRecommendations()
        },
        viewModel::onInstalledOnly,
        addCustomGame,
        viewModel::dismissCustomGameImport,
        viewModel::onClearFilters,
        source(GameSource.STEAM),
        source(GameSource.GOG),
        source(GameSource.EPIC),
        source(GameSource.AMAZON),
        source(GameSource.EA),
        { viewModel.onSearchQuery("") },
        source(GameSource.UBISOFT),
        { viewModel.onSortChanged(SortOption.entries[(state.sortOption.ordinal + 1) % SortOption.entries.size]) },
        source(GameSource.CUSTOM_GAME),
        open,
        retryRecommendations,
        {
            viewModel.onSearchQuery("")
            viewModel.onClearFilters()
        },
        carousel, shelf, savedFocus, capsuleWidthDp, heroWidthDp, paneOrdinal, SEARCH_DEBOUNCE_MS, MIN_COLUMNS,
    )(currentComposer, 0)
}

/**
 * The screen's content: the top bar with the search, the sort and the filters, the games in
 * their pane, the options sheet ([sheetState]) and the dialogs of a custom-game import. Its
 * callbacks, in order: play ([Context], app id), open a game, the loading dialog's message,
 * progress and visibility, search, import (folder, name), sort, page, remember the focused
 * index, refresh, installed only, add a game, end the import, clear the filters, show or hide
 * Steam, GOG, Epic and Amazon games, EA games, clear the search, Ubisoft games, the next sort,
 * the user's own games, open a recommendation, reload the recommendations, show everything.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun libraryScreenAction67(
    libraryState: LibraryState,
    gridState: LazyGridState,
    sheetState: SheetState,
    importState: LibraryViewModel.CustomGameImportState,
    launchApp: Function2<*, *, *>,
    open: Function1<*, *>,
    setLoadingMessage: Function1<*, *>,
    setLoadingProgress: Function1<*, *>,
    setLoadingVisible: Function1<*, *>,
    onSearchQuery: Function1<*, *>,
    onImport: Function2<*, *, *>,
    onSortChanged: Function1<*, *>,
    onPageChange: Function1<*, *>,
    onSaveFocus: Function1<*, *>,
    onRefresh: Function0<*>,
    onInstalledOnly: Function1<*, *>,
    onAddCustomGame: Function0<*>,
    onDismissImport: Function0<*>,
    onClearFilters: Function0<*>,
    showSteam: Function1<*, *>,
    showGog: Function1<*, *>,
    showEpic: Function1<*, *>,
    showAmazon: Function1<*, *>,
    showEa: Function1<*, *>,
    onClearSearch: Function0<*>,
    showUbisoft: Function1<*, *>,
    onNextSort: Function0<*>,
    showCustom: Function1<*, *>,
    openRecommendation: Function1<*, *>,
    onRetryRecommendations: Function0<*>,
    onShowAll: Function0<*>,
    carousel: Boolean,
    shelf: Boolean,
    savedFocus: Int,
    capsuleWidthDp: Int,
    heroWidthDp: Int,
    paneOrdinal: Int,
    searchDebounceMs: Int,
    minColumns: Int,
    composer: Composer,
    changed: Int,
): Unit = composeIn(composer, changed, KEY_CONTENT) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val inputModeManager = LocalInputModeManager.current
    val paneType = PaneType.entries[paneOrdinal]
    val listState = rememberLazyListState()
    val focusedIndex = remember { mutableIntStateOf(savedFocus) }
    val columns = remember { mutableIntStateOf(minColumns) }
    // The index to move the focus to once it is on screen; -1 for none.
    val focusTarget = remember { mutableIntStateOf(-1) }
    val searchOpen = rememberSaveable { mutableStateOf(libraryState.isSearching) }
    val searchText = rememberSaveable { mutableStateOf(libraryState.searchQuery) }
    val optionsOpen = rememberSaveable { mutableStateOf(false) }
    val nearEnd = remember { mutableStateOf(false) }
    val lastKeyAt = remember { mutableLongStateOf(0L) }
    val importing = remember(importState) { mutableStateOf(false) }
    val gameFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val optionsFocus = remember { FocusRequester() }

    val toggleSearch = LibraryScreenKtExternalSyntheticLambda14(
        libraryState, searchOpen, searchText, optionsOpen, paneType, inputModeManager, focusedIndex, columns,
        gridState, listState, focusTarget, nearEnd, gameFocus, carousel, importing, lastKeyAt, searchOpen, searchFocus,
        optionsFocus,
    )
    val scrollToTop = LibraryScreenKtExternalSyntheticLambda39(
        scope, libraryState, paneType, listState, gridState, gameFocus, searchFocus, inputModeManager, focusedIndex,
        columns, carousel, focusTarget,
    )
    val focusGames = LibraryScreenKtExternalSyntheticLambda43(
        libraryState, paneType, focusedIndex, columns, gridState, listState, focusTarget, gameFocus, inputModeManager,
        carousel, searchOpen, lastKeyAt, optionsOpen, searchFocus,
    )
    val pageDown = LibraryScreenKtExternalSyntheticLambda52(context, libraryState, paneType, focusedIndex, columns, carousel, focusTarget)
    DisposableEffect(libraryState, paneType, carousel) {
        LibraryScreenKtExternalSyntheticLambda18(
            toggleSearch, scrollToTop, focusGames, pageDown, gameFocus, inputModeManager, paneType, libraryState,
            focusedIndex, columns, gridState, listState, focusTarget, searchFocus, carousel, optionsOpen, lastKeyAt,
            searchOpen, optionsFocus,
        )(this) as DisposableEffectResult
    }
    val onSearchText = LibraryScreenKtExternalSyntheticLambda34(libraryState, scrollToTop, searchText, searchOpen, optionsOpen, nearEnd)
    val onFocusedIndex = LibraryScreenKtExternalSyntheticLambda35(libraryState, focusedIndex, columns, carousel, nearEnd)

    // The search runs once typing rests.
    LaunchedEffect(searchText.value) {
        delay(searchDebounceMs.toLong())
        if (searchText.value != libraryState.searchQuery) (onSearchQuery as (String) -> Unit)(searchText.value)
    }
    // Focus that reaches the last row asks for the next page.
    LaunchedEffect(nearEnd.value, libraryState.appInfoList.size) {
        if (nearEnd.value && libraryState.appInfoList.size < libraryState.totalAppsInFilter) {
            (onPageChange as (Int) -> Unit)(1)
        }
        nearEnd.value = false
    }
    LaunchedEffect(focusedIndex.intValue) { (onSaveFocus as (Int) -> Unit)(focusedIndex.intValue) }
    // The loading dialog of an import goes once the import has ended either way.
    LaunchedEffect(importState) {
        if (importState is LibraryViewModel.CustomGameImportState.Imported || importState is LibraryViewModel.CustomGameImportState.Failed) {
            (setLoadingVisible as (Boolean) -> Unit)(false)
        }
    }
    // Once the page that holds the focus target is loaded, the focus moves onto it.
    LaunchedEffect(focusTarget.intValue, libraryState.appInfoList.size) {
        if (focusTarget.intValue in libraryState.appInfoList.indices) focusGames()
    }
    // Back from a game's page, the controller's focus returns to the game it left from once the
    // games are laid out again.
    LaunchedEffect(Unit) {
        snapshotFlow { gridState.layoutInfo.totalItemsCount > 0 || listState.layoutInfo.totalItemsCount > 0 }
            .first(LibraryScreenContentBooleanLambda())
        if (inputModeManager.inputMode == InputMode.Keyboard) focusTarget.intValue = savedFocus
    }
    BackHandler(enabled = searchOpen.value) { toggleSearch() }
    // An opened search puts the focus in its field once the field is composed.
    LaunchedEffect(searchOpen.value) {
        if (searchOpen.value) runCatching { searchFocus.requestFocus() }
    }

    val openItem: (LibraryItem) -> Unit = { item ->
        if (item.isRecommended) (openRecommendation as (String) -> Unit)(item.appId) else (open as (String) -> Unit)(item.appId)
    }
    Column(modifier = Modifier.fillMaxSize()) {
        LibraryTopBar(
            searchOpen = searchOpen.value,
            searchText = searchText.value,
            sortOption = libraryState.sortOption,
            onSearchText = { onSearchText(it) },
            onToggleSearch = { toggleSearch() },
            onNextSort = { onNextSort() },
            onOpenOptions = { optionsOpen.value = true },
            searchFocus = searchFocus,
        )
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (carousel) {
                LibraryCarouselPane(
                    state = libraryState,
                    listState = listState,
                    onPageChange = onPageChange as (Int) -> Unit,
                    onNavigate = { index -> libraryState.appInfoList.getOrNull(index)?.let(openItem) },
                    onRefresh = { onRefresh() },
                    firstCarouselItemFocusRequester = gameFocus,
                    focusTargetListIndex = focusedIndex.intValue,
                    onFocusedIndexChanged = { onFocusedIndex(it) },
                    shelf = shelf,
                )
            } else {
                LibraryGridPane(
                    state = libraryState,
                    gridState = gridState,
                    paneType = paneType,
                    minCellWidthDp = if (paneType == PaneType.GRID_HERO) heroWidthDp else capsuleWidthDp,
                    focusedIndex = focusedIndex.intValue,
                    gameFocus = gameFocus,
                    columns = columns,
                    onOpen = openItem,
                    onPlay = { item -> (launchApp as (Context, String) -> Unit)(context, item.appId) },
                    onFocused = { onFocusedIndex(it) },
                    onPageChange = onPageChange as (Int) -> Unit,
                    onShowAll = {
                        searchText.value = ""
                        searchOpen.value = false
                        onShowAll()
                    },
                )
            }
        }
    }

    if (optionsOpen.value) {
        LibraryOptionsSheet(
            state = libraryState,
            sheetState = sheetState,
            onDismiss = { optionsOpen.value = false },
            onSortChanged = onSortChanged as (SortOption) -> Unit,
            sourceToggles = mapOf(
                GameSource.STEAM to showSteam, GameSource.GOG to showGog, GameSource.EPIC to showEpic,
                GameSource.AMAZON to showAmazon, GameSource.EA to showEa, GameSource.UBISOFT to showUbisoft,
                GameSource.CUSTOM_GAME to showCustom,
            ) as Map<GameSource, (Boolean) -> Unit>,
            onInstalledOnly = onInstalledOnly as (Boolean) -> Unit,
            onClearFilters = { onClearFilters() },
            onClearSearch = {
                searchText.value = ""
                searchOpen.value = false
                onClearSearch()
            },
            onRetryRecommendations = { onRetryRecommendations() },
            onRefresh = {
                optionsOpen.value = false
                onRefresh()
            },
            onAddCustomGame = {
                optionsOpen.value = false
                onAddCustomGame()
            },
            focus = optionsFocus,
        )
    }

    CustomGameImportDialogs(
        importState = importState,
        importing = importing,
        onImport = { folder, name ->
            importing.value = true
            (setLoadingMessage as (String) -> Unit)(context.getString(R.string.library_custom_game_adding))
            (setLoadingProgress as (Float) -> Unit)(-1f)
            (setLoadingVisible as (Boolean) -> Unit)(true)
            (onImport as (String, String) -> Unit)(folder, name)
        },
        onDone = {
            (setLoadingVisible as (Boolean) -> Unit)(false)
            onDismissImport()
        },
    )
}

/**
 * Toggles the search: an open search is closed and cleared and the focus goes back to the games;
 * a closed one opens, with the options sheet closed and the focus in its field.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun libraryScreenAction14(
    libraryState: LibraryState,
    searchOpen: MutableState<*>,
    searchText: MutableState<*>,
    optionsOpen: MutableState<*>,
    paneType: PaneType,
    inputModeManager: InputModeManager,
    focusedIndex: MutableIntState,
    columns: MutableIntState,
    gridState: LazyGridState,
    listState: LazyListState,
    focusTarget: MutableIntState,
    nearEnd: MutableState<*>,
    gameFocus: FocusRequester,
    carousel: Boolean,
    importing: MutableState<*>,
    lastKeyAt: MutableLongState,
    searchOpenAgain: MutableState<*>,
    searchFocus: FocusRequester,
    optionsFocus: FocusRequester,
): Any {
    val open = searchOpen as MutableState<Boolean>
    if (open.value) {
        (searchText as MutableState<String>).value = ""
        open.value = false
        focusTarget.intValue = focusedIndex.intValue.coerceIn(0, (libraryState.appInfoList.size - 1).coerceAtLeast(0))
    } else {
        (optionsOpen as MutableState<Boolean>).value = false
        open.value = true
    }
    return open.value
}

/**
 * While the screen shows: listens for the controller's keys on the app's event bus through a
 * [LibraryScreenKtExternalSyntheticLambda73] with the same captures, and stops on dispose.
 */
internal fun libraryScreenAction18(
    action1: Function0<*>,
    action2: Function0<*>,
    action3: Function0<*>,
    action4: Function0<*>,
    focusRequester1: FocusRequester,
    inputModeManager: InputModeManager,
    paneType: PaneType,
    libraryState: LibraryState,
    intState1: MutableIntState,
    intState2: MutableIntState,
    gridState: LazyGridState,
    listState: LazyListState,
    intState3: MutableIntState,
    focusRequester2: FocusRequester,
    flag: Boolean,
    state1: MutableState<*>,
    longState: MutableLongState,
    state2: MutableState<*>,
    focusRequester3: FocusRequester,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val onKey = LibraryScreenKtExternalSyntheticLambda73(
        action1, action2, action3, action4, focusRequester1, inputModeManager, paneType, libraryState, intState1,
        intState2, gridState, listState, intState3, focusRequester2, flag, state1, longState, state2, focusRequester3,
    )
    PluviaApp.events.on<AndroidEvent.KeyEvent, Any?>(onKey)
    return scope.onDispose { PluviaApp.events.off<AndroidEvent.KeyEvent, Any?>(onKey) }
}

/**
 * The controller's keys on the home screen, pressed down: Y toggles the search ([action1]),
 * L1 goes to the top ([action2]), R1 a page further ([action4]), and a direction key while no
 * game holds the focus (touch mode) puts it on the focused game ([action3]). Select opens the
 * options. Shoulder keys held down repeat at most every [KEY_REPEAT_MS]. Returns whether the key
 * was used.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun libraryScreenAction73(
    action1: Function0<*>,
    action2: Function0<*>,
    action3: Function0<*>,
    action4: Function0<*>,
    gameFocus: FocusRequester,
    inputModeManager: InputModeManager,
    paneType: PaneType,
    libraryState: LibraryState,
    focusedIndex: MutableIntState,
    columns: MutableIntState,
    gridState: LazyGridState,
    listState: LazyListState,
    focusTarget: MutableIntState,
    searchFocus: FocusRequester,
    carousel: Boolean,
    optionsOpen: MutableState<*>,
    lastKeyAt: MutableLongState,
    searchOpen: MutableState<*>,
    optionsFocus: FocusRequester,
    event: KeyEvent,
): Boolean {
    val key = event.event
    if (key.action != AndroidKeyEvent.ACTION_DOWN) return false
    // Dialogs and the options sheet take their own keys.
    if ((optionsOpen as MutableState<Boolean>).value) return false
    val repeatable = key.keyCode == AndroidKeyEvent.KEYCODE_BUTTON_L1 || key.keyCode == AndroidKeyEvent.KEYCODE_BUTTON_R1
    if (repeatable && key.repeatCount > 0 && key.eventTime - lastKeyAt.longValue < KEY_REPEAT_MS) return true
    lastKeyAt.longValue = key.eventTime
    when (key.keyCode) {
        AndroidKeyEvent.KEYCODE_BUTTON_Y -> action1()
        AndroidKeyEvent.KEYCODE_BUTTON_L1 -> action2()
        AndroidKeyEvent.KEYCODE_BUTTON_R1 -> action4()
        AndroidKeyEvent.KEYCODE_BUTTON_SELECT -> optionsOpen.value = true
        AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_DPAD_DOWN,
        AndroidKeyEvent.KEYCODE_DPAD_LEFT, AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
        -> {
            if (inputModeManager.inputMode == InputMode.Keyboard || (searchOpen as MutableState<Boolean>).value) return false
            inputModeManager.requestInputMode(InputMode.Keyboard)
            action3()
        }
        else -> return false
    }
    UiSoundCues.navigate()
    return true
}

/** The search text changed: the field shows [text] and the list goes back to its top. */
@Suppress("UNCHECKED_CAST")
internal fun libraryScreenAction34(
    libraryState: LibraryState,
    scrollToTop: Function0<*>,
    searchText: MutableState<*>,
    searchOpen: MutableState<*>,
    optionsOpen: MutableState<*>,
    nearEnd: MutableState<*>,
    text: String,
): Any? {
    (searchText as MutableState<String>).value = text
    (searchOpen as MutableState<Boolean>).value = true
    (optionsOpen as MutableState<Boolean>).value = false
    (nearEnd as MutableState<Boolean>).value = false
    if (libraryState.appInfoList.isNotEmpty()) scrollToTop()
    return null
}

/**
 * A game took the focus: it is remembered, and on the last row (of [columns] in the grid, or
 * the last game of the carousel) the next page is asked for.
 */
@Suppress("UNCHECKED_CAST")
internal fun libraryScreenAction35(
    libraryState: LibraryState,
    focusedIndex: MutableIntState,
    columns: MutableIntState,
    carousel: Boolean,
    nearEnd: MutableState<*>,
    index: Int,
): Any? {
    focusedIndex.intValue = index
    val perRow = if (carousel) 1 else columns.intValue.coerceAtLeast(1)
    if (index >= libraryState.appInfoList.size - perRow) (nearEnd as MutableState<Boolean>).value = true
    return null
}

/** Scrolls the games back to the first one and moves the focus there when the controller is in use. */
@Suppress("UNUSED_PARAMETER")
internal fun libraryScreenAction39(
    scope: CoroutineScope,
    libraryState: LibraryState,
    paneType: PaneType,
    listState: LazyListState,
    gridState: LazyGridState,
    gameFocus: FocusRequester,
    searchFocus: FocusRequester,
    inputModeManager: InputModeManager,
    focusedIndex: MutableIntState,
    columns: MutableIntState,
    carousel: Boolean,
    focusTarget: MutableIntState,
): Any = scope.launch {
    if (carousel) listState.scrollToItem(0) else gridState.scrollToItem(0)
    focusedIndex.intValue = 0
    if (inputModeManager.inputMode == InputMode.Keyboard && libraryState.appInfoList.isNotEmpty()) focusTarget.intValue = 0
}

/**
 * Puts the focus on the focused game (or the one [focusTarget] asks for), scrolling it into view
 * first; with the search open, the focus stays in the search field.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun libraryScreenAction43(
    libraryState: LibraryState,
    paneType: PaneType,
    focusedIndex: MutableIntState,
    columns: MutableIntState,
    gridState: LazyGridState,
    listState: LazyListState,
    focusTarget: MutableIntState,
    gameFocus: FocusRequester,
    inputModeManager: InputModeManager,
    carousel: Boolean,
    searchOpen: MutableState<*>,
    lastKeyAt: MutableLongState,
    optionsOpen: MutableState<*>,
    searchFocus: FocusRequester,
): Any? {
    val size = libraryState.appInfoList.size
    if (size == 0) return null
    val target = (if (focusTarget.intValue >= 0) focusTarget.intValue else focusedIndex.intValue).coerceIn(0, size - 1)
    focusTarget.intValue = -1
    if ((searchOpen as MutableState<Boolean>).value) return null
    focusedIndex.intValue = target
    val visible = if (carousel) {
        listState.layoutInfo.visibleItemsInfo.any { it.index == target }
    } else {
        gridState.layoutInfo.visibleItemsInfo.any { it.index == target }
    }
    if (!visible) {
        // The requester sits on the focused tile, which is only there once it is laid out.
        focusTarget.intValue = target
        if (carousel) listState.requestScrollToItem(target) else gridState.requestScrollToItem(target)
        return null
    }
    return runCatching { gameFocus.requestFocus() }.isSuccess
}

/**
 * Moves the focus one screenful further: as many rows of [columns] as the screen's height holds
 * tiles of this pane (the carousel counts the tiles across), asking for the next page when the
 * jump runs past the loaded games.
 */
@Suppress("UNUSED_PARAMETER")
internal fun libraryScreenAction52(
    context: Context,
    libraryState: LibraryState,
    paneType: PaneType,
    focusedIndex: MutableIntState,
    columns: MutableIntState,
    carousel: Boolean,
    focusTarget: MutableIntState,
): Any? {
    val metrics = context.resources.displayMetrics
    val widthDp = metrics.widthPixels / metrics.density
    val heightDp = metrics.heightPixels / metrics.density
    val step = if (carousel) {
        (widthDp / CAPSULE_WIDTH_DP).toInt().coerceAtLeast(1)
    } else {
        val tileHeightDp = if (paneType == PaneType.GRID_HERO) HERO_WIDTH_DP * 430f / 920f else CAPSULE_WIDTH_DP * 1.5f
        (heightDp / tileHeightDp).toInt().coerceAtLeast(1) * columns.intValue.coerceAtLeast(1)
    }
    val last = libraryState.appInfoList.size - 1
    if (last < 0) return null
    val target = (focusedIndex.intValue + step).coerceAtMost(last)
    focusTarget.intValue = target
    return target
}

/** The grid of the games, with its fast-scroll bar, the next page asked for at its end, and the empty state. */
@Composable
private fun LibraryGridPane(
    state: LibraryState,
    gridState: LazyGridState,
    paneType: PaneType,
    minCellWidthDp: Int,
    focusedIndex: Int,
    gameFocus: FocusRequester,
    columns: MutableIntState,
    onOpen: (LibraryItem) -> Unit,
    onPlay: (LibraryItem) -> Unit,
    onFocused: (Int) -> Unit,
    onPageChange: (Int) -> Unit,
    onShowAll: () -> Unit,
) {
    LaunchedEffect(gridState, state.appInfoList.size, state.totalAppsInFilter) {
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .filterNotNull()
            .distinctUntilChanged()
            .collect { last ->
                columns.intValue = gridState.layoutInfo.visibleItemsInfo.count { it.row == 0 }.coerceAtLeast(1)
                if (last >= state.appInfoList.lastIndex && state.appInfoList.size < state.totalAppsInFilter) onPageChange(1)
            }
    }
    // A new search, order or filter starts at the top, not at the old first game's new place.
    LaunchedEffect(state.appInfoList.firstOrNull()?.appId) {
        if (gridState.firstVisibleItemIndex != 0) gridState.scrollToItem(0)
    }
    if (state.appInfoList.isEmpty() && !state.isLoading) {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.weight(1f)) { CarouselEmptyState() }
            if (state.isSearching || state.installedOnly || state.hiddenSources.isNotEmpty()) {
                RingTextButton(onClick = onShowAll, modifier = Modifier.padding(bottom = 24.dp)) {
                    Text(stringResource(R.string.library_show_all))
                }
            }
        }
        return
    }
    Scrollbar(listState = gridState, modifier = Modifier.fillMaxSize()) {
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minCellWidthDp.dp),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            items(
                count = state.appInfoList.size,
                key = { index -> state.appInfoList[index].let { if (it.recSource == "hero") "HERO_SLOT" else it.appId } },
            ) { index ->
                val item = state.appInfoList[index]
                Box {
                    AppItem(
                        modifier = if (index == focusedIndex) Modifier.focusRequester(gameFocus) else Modifier,
                        appInfo = item,
                        onClick = { onOpen(item) },
                        onFocus = { onFocused(index) },
                        paneType = paneType,
                        imageRefreshCounter = state.imageRefreshCounter,
                        compatibilityStatus = state.compatibilityMap[item.name],
                        communitySummary = state.communityCompatibilityFor(item),
                        stats = state.statsFor(item),
                        showVirtualQuitHover = false,
                        showFocusRing = true,
                        glowSelectedOutline = false,
                        compactLayout = false,
                    )
                    if (item.isInstalled && !item.isRecommended) {
                        RingIconButton(onClick = { onPlay(item) }, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                            Icon(Icons.Filled.PlayArrow, contentDescription = stringResource(R.string.library_play_game, item.name))
                        }
                    }
                }
            }
        }
    }
}

/** The bar above the games: the search (a field while open), the sort and the options. */
@Composable
private fun LibraryTopBar(
    searchOpen: Boolean,
    searchText: String,
    sortOption: SortOption,
    onSearchText: (String) -> Unit,
    onToggleSearch: () -> Unit,
    onNextSort: () -> Unit,
    onOpenOptions: () -> Unit,
    searchFocus: FocusRequester,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (searchOpen) {
            NoExtractOutlinedTextField(
                value = searchText,
                onValueChange = onSearchText,
                modifier = Modifier.weight(1f).focusRequester(searchFocus),
                placeholder = { Text(stringResource(R.string.library_search_hint)) },
                singleLine = true,
            )
            RingIconButton(onClick = onToggleSearch) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.library_close_search))
            }
        } else {
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            RingIconButton(onClick = onToggleSearch) {
                Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.search))
            }
        }
        RingTextButton(onClick = onNextSort) { Text(stringResource(sortOption.label), maxLines = 1) }
        RingIconButton(onClick = onOpenOptions) {
            Icon(Icons.Filled.FilterList, contentDescription = stringResource(R.string.library_filters))
        }
    }
}

/**
 * The sheet of the sort and the filters (which stores' games show, installed games only), with
 * the refresh, the recommendations' reload and the import of a game from a folder.
 */
private val LocalLibraryRoutes = staticCompositionLocalOf<Pair<() -> Unit, () -> Unit>> { {} to {} }

@Composable
private fun LibraryOptionsSheet(
    state: LibraryState,
    sheetState: SheetState,
    onDismiss: () -> Unit,
    onSortChanged: (SortOption) -> Unit,
    sourceToggles: Map<GameSource, (Boolean) -> Unit>,
    onInstalledOnly: (Boolean) -> Unit,
    onClearFilters: () -> Unit,
    onClearSearch: () -> Unit,
    onRetryRecommendations: () -> Unit,
    onRefresh: () -> Unit,
    onAddCustomGame: () -> Unit,
    focus: FocusRequester,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val (openDownloads, openSettings) = LocalLibraryRoutes.current
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RingTextButton(onClick = { onDismiss(); openDownloads() }) { Text(stringResource(R.string.downloads_title)) }
                RingTextButton(onClick = { onDismiss(); openSettings() }) { Text(stringResource(R.string.settings_title)) }
            }
            Text(stringResource(R.string.library_sort), style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SortOption.entries.forEach { option ->
                    FilterChip(
                        selected = state.sortOption == option,
                        onClick = { onSortChanged(option) },
                        label = { Text(stringResource(option.label)) },
                        modifier = if (option == state.sortOption) Modifier.focusRequester(focus) else Modifier,
                    )
                }
            }
            Text(stringResource(R.string.library_filters), style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                sourceToggles.forEach { (source, toggle) ->
                    val shown = source !in state.hiddenSources
                    FilterChip(selected = shown, onClick = { toggle(!shown) }, label = { Text(stringResource(sourceLabel(source))) })
                }
                FilterChip(
                    selected = state.installedOnly,
                    onClick = { onInstalledOnly(!state.installedOnly) },
                    label = { Text(stringResource(R.string.library_installed_only)) },
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RingTextButton(onClick = onClearFilters) { Text(stringResource(R.string.library_clear_filters)) }
                if (state.isSearching) RingTextButton(onClick = onClearSearch) { Text(stringResource(R.string.library_close_search)) }
                RingTextButton(onClick = onRetryRecommendations) { Text(stringResource(R.string.library_reload_recommendations)) }
                RingTextButton(onClick = onRefresh) { Text(stringResource(R.string.refresh)) }
                RingTextButton(onClick = onAddCustomGame) { Text(stringResource(R.string.library_add_custom_game)) }
            }
        }
    }
}

/** The name a store goes by in the filters. */
internal fun sourceLabel(source: GameSource): Int = when (source) {
    GameSource.STEAM -> R.string.library_source_steam
    GameSource.GOG -> R.string.library_source_gog
    GameSource.EPIC -> R.string.library_source_epic
    GameSource.AMAZON -> R.string.library_source_amazon
    GameSource.EA -> R.string.library_source_ea
    GameSource.UBISOFT -> R.string.library_source_ubisoft
    GameSource.CUSTOM_GAME -> R.string.library_source_custom
}

/**
 * The import of a game from a folder: its name is asked for, then the game is added (the loading
 * dialog shows meanwhile); a folder without a Windows program is reported. [onDone] ends it.
 */
@Composable
private fun CustomGameImportDialogs(
    importState: LibraryViewModel.CustomGameImportState,
    importing: MutableState<Boolean>,
    onImport: (String, String) -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    when (importState) {
        is LibraryViewModel.CustomGameImportState.Naming -> if (!importing.value) {
            var name by remember(importState) { mutableStateOf(java.io.File(importState.folder).name) }
            AlertDialog(
                onDismissRequest = onDone,
                title = { Text(stringResource(R.string.library_add_custom_game)) },
                text = {
                    NoExtractOutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text(stringResource(R.string.library_custom_game_name)) },
                        singleLine = true,
                    )
                },
                confirmButton = { RingTextButton(onClick = { onImport(importState.folder, name) }) { Text(stringResource(R.string.library_custom_game_add)) } },
                dismissButton = { RingTextButton(onClick = onDone) { Text(stringResource(R.string.cancel)) } },
            )
        }
        is LibraryViewModel.CustomGameImportState.Imported -> LaunchedEffect(importState) {
            app.jalmetra.ui.util.SnackbarManager.show(context.getString(R.string.library_custom_game_added, importState.name))
            onDone()
        }
        is LibraryViewModel.CustomGameImportState.Failed -> AlertDialog(
            onDismissRequest = onDone,
            title = { Text(stringResource(R.string.library_add_custom_game)) },
            text = { Text(stringResource(R.string.library_custom_game_failed, importState.folder)) },
            confirmButton = { RingTextButton(onClick = onDone) { Text(stringResource(R.string.ok)) } },
        )
        LibraryViewModel.CustomGameImportState.Idle -> Unit
    }
}
