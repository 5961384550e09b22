package app.jalmetra.ui.component

import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.inputcontrols.ControlProfileService
import app.jalmetra.neuralscale.NeuralscaleQuickMenuTab
import app.jalmetra.service.SteamOverlayClient
import app.jalmetra.ui.component.dialog.SteamControllerBindingEditorDialog
import app.jalmetra.ui.component.quickMenus.GamescopeQuickMenuTab
import app.jalmetra.ui.component.quickMenus.PowerControlQuickMenuTab
import app.jalmetra.ui.data.PerformanceHudConfig
import app.jalmetra.ui.screen.xr.ImmersiveControls
import app.jalmetra.ui.screen.xr.ImmersiveSessionHooks
import app.jalmetra.ui.theme.PluviaTheme

import com.caltania.container.Container
import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager
import com.caltania.renderer.GLRenderer
import com.caltania.renderer.VulkanRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The quick menu's tabs in the order of its tab rail. A tab's ordinal is its fixed index: the
 * menu's selected tab holds it, and the panel's width keys on it.
 */
enum class QuickMenuTab(@StringRes val labelRes: Int) {
    HUD(R.string.quick_menu_tab_hud),
    POWER(R.string.quick_menu_tab_power),
    GAMESCOPE(R.string.quick_menu_tab_gamescope),
    NEURALSCALE(R.string.quick_menu_tab_neuralscale),
    LSFG(R.string.quick_menu_tab_lsfg),
    INVITE(R.string.quick_menu_tab_invite),
    EFFECTS(R.string.quick_menu_tab_effects),
    CONTROLLER(R.string.quick_menu_tab_controller),
    TOOLS(R.string.quick_menu_tab_tools),
    IMMERSIVE(R.string.quick_menu_tab_immersive),
    ;

    companion object {
        /** The tabs a session offers: power and the game's tools only for a Wine session. */
        fun available(
            isHtml5: Boolean,
            isGamescopeSession: Boolean,
            hasNeuralscaleTab: Boolean,
            isLsfgAvailable: Boolean,
            hasInviteTab: Boolean,
            hasEffectsTab: Boolean,
            hasImmersiveTab: Boolean,
        ): List<QuickMenuTab> = entries.filter {
            when (it) {
                HUD, CONTROLLER -> true
                POWER, TOOLS -> !isHtml5
                GAMESCOPE -> isGamescopeSession
                NEURALSCALE -> hasNeuralscaleTab
                LSFG -> isLsfgAvailable
                INVITE -> hasInviteTab
                EFFECTS -> hasEffectsTab
                IMMERSIVE -> hasImmersiveTab
            }
        }
    }
}

/** An action of the menu that its host carries out (leaving the game, the performance HUD). */
class QuickMenuItem(val id: Int, @StringRes val titleRes: Int) {
    companion object {
        const val EXIT_GAME = 0
        const val PERFORMANCE_HUD = 1
    }
}

/** A Wine process of the session, as the tools tab lists it. */
class QuickMenuProcessInfo(val pid: Int, val name: String)

/** The frame-generation backends of the LSFG tab (none on a device without its layer). */
enum class LsfgBackend

/** The present modes of the LSFG tab (none on a device without its layer). */
enum class LsfgPresentMode

/** The gyro's state as the controller tab shows it, with its switch. */
class GyroQuickMenuState(val enabled: Boolean, val onEnabledChange: (Boolean) -> Unit)

/** The controller tab's switchable input modes. */
enum class ControllerToggleId { TOUCHSCREEN_MODE, SHOOTER_MODE }

/** One switch of the controller tab. */
class ControllerQuickMenuItem(val id: ControllerToggleId, @StringRes val labelRes: Int, val onToggle: () -> Unit)

/**
 * The invite tab's state: [available] when the game's friends can be invited to [appId]. A friend
 * on a game server is joined through [onJoin] with the server's connect argument.
 */
class SteamInviteState(val available: Boolean, val appId: Int = 0, private val onJoin: (String) -> Unit = {}) {
    val friends: List<SteamOverlayClient.Friend> get() = SteamOverlayClient.listFriends()

    fun join(friend: SteamOverlayClient.Friend) = friend.connect?.let(onJoin)

    fun invite(steamId: Long) = SteamOverlayClient.invite(steamId, appId)
}

/** An on-screen controller profile whose settings the controller tab opens. */
class OnScreenControllerProfile(val profile: ControlsProfile)

/**
 * The menu's keys while it shows: L1/R1 step through [availableTabs] (by their fixed index in
 * [selectedTab]) and Start is tracked in [startHeld]; other keys go on to the focused row.
 * [hooks] is the immersive host's, which drives the menu with its own controllers.
 */
fun quickMenuKeyHandler(
    isVisible: Boolean,
    selectedTab: MutableIntState,
    availableTabs: List<QuickMenuTab>,
    hooks: ImmersiveSessionHooks?,
    startHeld: MutableState<Boolean>,
): (KeyEvent) -> Boolean = handler@{ event ->
    if (!isVisible || hooks != null && availableTabs.isEmpty()) return@handler false
    val native = event.nativeKeyEvent
    val down = native.action == android.view.KeyEvent.ACTION_DOWN
    when (native.keyCode) {
        android.view.KeyEvent.KEYCODE_BUTTON_START -> {
            startHeld.value = down
            false
        }
        android.view.KeyEvent.KEYCODE_BUTTON_L1, android.view.KeyEvent.KEYCODE_BUTTON_R1 -> {
            if (down && availableTabs.isNotEmpty()) {
                val step = if (native.keyCode == android.view.KeyEvent.KEYCODE_BUTTON_R1) 1 else -1
                val at = availableTabs.indexOfFirst { it.ordinal == selectedTab.intValue }.coerceAtLeast(0)
                selectedTab.intValue = availableTabs[(at + step).mod(availableTabs.size)].ordinal
            }
            true
        }
        else -> false
    }
}

/**
 * The dimmed layer under the menu's panel: a tap on it dismisses the menu. An immersive host
 * ([registerSessionHooks]) hears that the menu shows while this layer is composed.
 */
@Composable
fun QuickMenuVisibilityContent(
    registerSessionHooks: ImmersiveSessionHooks?,
    onDismiss: () -> Unit,
) {
    if (registerSessionHooks != null) {
        DisposableEffect(registerSessionHooks) {
            registerSessionHooks.onQuickMenuVisibilityChanged(true)
            onDispose { registerSessionHooks.onQuickMenuVisibilityChanged(false) }
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
    )
}

/** The menu's sliding panel: [QuickMenuContent]'s values, by position, handed to [QuickMenuPanelContent]. */
@Composable
fun AnimatedVisibilityScope.QuickMenuTabsContent(
    selectedTab: MutableIntState,
    onDismiss: () -> Unit,
    exitGameItem: QuickMenuItem,
    onItemSelected: (QuickMenuItem) -> Unit,
    exitFocusRequester: FocusRequester,
    hudTabFocusRequester: FocusRequester,
    isHtml5: Boolean,
    powerTabFocusRequester: FocusRequester,
    isGamescopeSession: Boolean,
    gamescopeTabFocusRequester: FocusRequester,
    hasNeuralscaleTab: Boolean,
    neuralscaleTabFocusRequester: FocusRequester,
    isLsfgAvailable: Boolean,
    lsfgTabFocusRequester: FocusRequester,
    inviteMenu: SteamInviteState,
    inviteTabFocusRequester: FocusRequester,
    hasEffectsTab: Boolean,
    effectsTabFocusRequester: FocusRequester,
    controllerTabFocusRequester: FocusRequester,
    toolsTabFocusRequester: FocusRequester,
    immersiveControls: ImmersiveControls?,
    immersiveTabFocusRequester: FocusRequester,
    selectedTabLabelResId: Int,
    isPerformanceHudEnabled: Boolean,
    performanceHudConfig: PerformanceHudConfig,
    fpsLimiterEnabled: Boolean,
    fpsLimiterTarget: Int,
    fpsLimiterMax: Int,
    lsfgMultiplier: Int,
    onPerformanceHudConfigChanged: (PerformanceHudConfig) -> Unit,
    onFpsLimiterEnabledChanged: (Boolean) -> Unit,
    onFpsLimiterChanged: (Int) -> Unit,
    hudScrollState: ScrollState,
    hudItemFocusRequester: FocusRequester,
    lsfgFlowScale: Float,
    lsfgPerformanceMode: Boolean,
    onLsfgMultiplierChanged: (Int) -> Unit,
    onLsfgFlowScaleChanged: (Float) -> Unit,
    onLsfgPerformanceModeChanged: (Boolean) -> Unit,
    lsfgBackend: MutableState<LsfgBackend?>,
    container: Container,
    lsfgPresentMode: MutableState<LsfgPresentMode?>,
    lsfgScrollState: ScrollState,
    lsfgItemFocusRequester: FocusRequester,
    inviteItemFocusRequester: FocusRequester,
    renderer: VulkanRenderer?,
    effectsItemFocusRequester: FocusRequester,
    effectsScrollState: ScrollState,
    glRenderer: GLRenderer?,
    powerItemFocusRequester: FocusRequester,
    gamescopeScrollState: ScrollState,
    gamescopeItemFocusRequester: FocusRequester,
    neuralscaleScrollState: ScrollState,
    neuralscaleItemFocusRequester: FocusRequester,
    wineProcesses: List<QuickMenuProcessInfo>,
    isWineProcessesLoading: Boolean,
    onEndWineProcess: (QuickMenuProcessInfo) -> Unit,
    toolsItemFocusRequester: FocusRequester,
    immersiveScrollState: ScrollState,
    immersiveItemFocusRequester: FocusRequester,
    controllerScrollState: ScrollState,
    gyroMenu: GyroQuickMenuState,
    isTouchscreenModeActive: Boolean,
    isShooterModeActive: Boolean,
    controllerItems: List<ControllerQuickMenuItem>,
    activeToggleIds: Set<ControllerToggleId>,
    controlProfileReturnFocusRequester: MutableState<FocusRequester?>,
    lastControllerFocusRequester: MutableState<FocusRequester?>,
    showControlProfiles: MutableState<Boolean>,
    controllerItemFocusRequester: FocusRequester,
    onScreenControllerSettingsProfile: MutableState<OnScreenControllerProfile?>,
    onTouchGestureSettingsClick: (() -> Unit)?,
    onShooterModeSettingsClick: (() -> Unit)?,
    showGyroSettingsDialog: MutableState<Boolean>,
) {
    QuickMenuPanelContent(
        selectedTab, onDismiss, exitGameItem, onItemSelected, exitFocusRequester, hudTabFocusRequester, isHtml5,
        powerTabFocusRequester, isGamescopeSession, gamescopeTabFocusRequester, hasNeuralscaleTab,
        neuralscaleTabFocusRequester, isLsfgAvailable, lsfgTabFocusRequester, inviteMenu, inviteTabFocusRequester,
        hasEffectsTab, effectsTabFocusRequester, controllerTabFocusRequester, toolsTabFocusRequester,
        immersiveControls, immersiveTabFocusRequester, selectedTabLabelResId, isPerformanceHudEnabled,
        performanceHudConfig, fpsLimiterEnabled, fpsLimiterTarget, fpsLimiterMax, lsfgMultiplier,
        onPerformanceHudConfigChanged, onFpsLimiterEnabledChanged, onFpsLimiterChanged, hudScrollState,
        hudItemFocusRequester, lsfgFlowScale, lsfgPerformanceMode, onLsfgMultiplierChanged, onLsfgFlowScaleChanged,
        onLsfgPerformanceModeChanged, lsfgBackend, container, lsfgPresentMode, lsfgScrollState,
        lsfgItemFocusRequester, inviteItemFocusRequester, renderer, effectsItemFocusRequester, effectsScrollState,
        glRenderer, powerItemFocusRequester, gamescopeScrollState, gamescopeItemFocusRequester,
        neuralscaleScrollState, neuralscaleItemFocusRequester, wineProcesses, isWineProcessesLoading,
        onEndWineProcess, toolsItemFocusRequester, immersiveScrollState, immersiveItemFocusRequester,
        controllerScrollState, gyroMenu, isTouchscreenModeActive, isShooterModeActive, controllerItems,
        activeToggleIds, controlProfileReturnFocusRequester, lastControllerFocusRequester, showControlProfiles,
        controllerItemFocusRequester, onScreenControllerSettingsProfile, onTouchGestureSettingsClick,
        onShooterModeSettingsClick, showGyroSettingsDialog,
    ).invoke(this)
}

/**
 * The panel's content: the selected tab's title with the leave-game action, the tab rail (each
 * tab focusable through its requester), and the selected tab's rows.
 */
@Composable
fun QuickMenuPanelBody(
    onDismiss: () -> Unit,
    exitGameItem: QuickMenuItem,
    onItemSelected: (QuickMenuItem) -> Unit,
    exitFocusRequester: FocusRequester,
    selectedTab: MutableIntState,
    hudTabFocusRequester: FocusRequester,
    isHtml5: Boolean,
    powerTabFocusRequester: FocusRequester,
    isGamescopeSession: Boolean,
    gamescopeTabFocusRequester: FocusRequester,
    hasNeuralscaleTab: Boolean,
    neuralscaleTabFocusRequester: FocusRequester,
    isLsfgAvailable: Boolean,
    lsfgTabFocusRequester: FocusRequester,
    inviteMenu: SteamInviteState,
    inviteTabFocusRequester: FocusRequester,
    hasEffectsTab: Boolean,
    effectsTabFocusRequester: FocusRequester,
    controllerTabFocusRequester: FocusRequester,
    toolsTabFocusRequester: FocusRequester,
    immersiveControls: ImmersiveControls?,
    immersiveTabFocusRequester: FocusRequester,
    selectedTabLabelResId: Int,
    isPerformanceHudEnabled: Boolean,
    performanceHudConfig: PerformanceHudConfig,
    fpsLimiterEnabled: Boolean,
    fpsLimiterTarget: Int,
    fpsLimiterMax: Int,
    lsfgMultiplier: Int,
    onPerformanceHudConfigChanged: (PerformanceHudConfig) -> Unit,
    onFpsLimiterEnabledChanged: (Boolean) -> Unit,
    onFpsLimiterChanged: (Int) -> Unit,
    hudScrollState: ScrollState,
    hudItemFocusRequester: FocusRequester,
    lsfgFlowScale: Float,
    lsfgPerformanceMode: Boolean,
    onLsfgMultiplierChanged: (Int) -> Unit,
    onLsfgFlowScaleChanged: (Float) -> Unit,
    onLsfgPerformanceModeChanged: (Boolean) -> Unit,
    lsfgBackend: MutableState<LsfgBackend?>,
    container: Container?,
    lsfgPresentMode: MutableState<LsfgPresentMode?>,
    lsfgScrollState: ScrollState,
    lsfgItemFocusRequester: FocusRequester,
    inviteItemFocusRequester: FocusRequester,
    renderer: VulkanRenderer?,
    effectsItemFocusRequester: FocusRequester,
    effectsScrollState: ScrollState,
    glRenderer: GLRenderer?,
    powerItemFocusRequester: FocusRequester,
    gamescopeScrollState: ScrollState,
    gamescopeItemFocusRequester: FocusRequester,
    neuralscaleScrollState: ScrollState,
    neuralscaleItemFocusRequester: FocusRequester,
    wineProcesses: List<QuickMenuProcessInfo>,
    isWineProcessesLoading: Boolean,
    onEndWineProcess: (QuickMenuProcessInfo) -> Unit,
    toolsItemFocusRequester: FocusRequester,
    immersiveScrollState: ScrollState,
    immersiveItemFocusRequester: FocusRequester,
    controllerScrollState: ScrollState,
    gyroMenu: GyroQuickMenuState,
    isTouchscreenModeActive: Boolean,
    isShooterModeActive: Boolean,
    controllerItems: List<ControllerQuickMenuItem>,
    activeToggleIds: Set<ControllerToggleId>,
    controlProfileReturnFocusRequester: MutableState<FocusRequester?>,
    lastControllerFocusRequester: MutableState<FocusRequester?>,
    showControlProfiles: MutableState<Boolean>,
    controllerItemFocusRequester: FocusRequester,
    onScreenControllerSettingsProfile: MutableState<OnScreenControllerProfile?>,
    onTouchGestureSettingsClick: (() -> Unit)?,
    onShooterModeSettingsClick: (() -> Unit)?,
    showGyroSettingsDialog: MutableState<Boolean>,
) {
    val accent = PluviaTheme.colors.accentPurple
    val tabs = QuickMenuTab.available(
        isHtml5, isGamescopeSession, hasNeuralscaleTab, isLsfgAvailable, inviteMenu.available, hasEffectsTab,
        immersiveControls != null,
    )
    val tabRequesters = listOf(
        hudTabFocusRequester, powerTabFocusRequester, gamescopeTabFocusRequester, neuralscaleTabFocusRequester,
        lsfgTabFocusRequester, inviteTabFocusRequester, effectsTabFocusRequester, controllerTabFocusRequester,
        toolsTabFocusRequester, immersiveTabFocusRequester,
    )
    Column(Modifier.fillMaxSize().padding(vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(selectedTabLabelResId),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { onItemSelected(exitGameItem) }, modifier = Modifier.focusRequester(exitFocusRequester)) {
                Text(stringResource(exitGameItem.titleRes), color = PluviaTheme.colors.accentDanger)
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp)) {
            tabs.forEach { tab ->
                QuickMenuChoiceChip(
                    text = stringResource(tab.labelRes),
                    selected = tab.ordinal == selectedTab.intValue,
                    accentColor = accent,
                    onClick = { selectedTab.intValue = tab.ordinal },
                    modifier = Modifier.focusRequester(tabRequesters[tab.ordinal]),
                )
            }
        }
        val body = Modifier.fillMaxWidth().weight(1f)
        when (QuickMenuTab.entries.getOrNull(selectedTab.intValue)) {
            QuickMenuTab.HUD -> Column(body.verticalScroll(hudScrollState)) {
                val hudItem = remember { QuickMenuItem(QuickMenuItem.PERFORMANCE_HUD, R.string.quick_menu_performance_hud) }
                QuickMenuToggleRow(
                    stringResource(hudItem.titleRes), isPerformanceHudEnabled, accent, { onItemSelected(hudItem) },
                    Modifier.focusRequester(hudItemFocusRequester),
                )
                if (isPerformanceHudEnabled) {
                    val c = performanceHudConfig
                    QuickMenuToggleRow(stringResource(R.string.quick_menu_hud_fps), c.showFps, accent, { onPerformanceHudConfigChanged(c.copy(showFps = !c.showFps)) })
                    QuickMenuToggleRow(stringResource(R.string.quick_menu_hud_cpu), c.showCpu, accent, { onPerformanceHudConfigChanged(c.copy(showCpu = !c.showCpu)) })
                    QuickMenuToggleRow(stringResource(R.string.quick_menu_hud_gpu), c.showGpu, accent, { onPerformanceHudConfigChanged(c.copy(showGpu = !c.showGpu)) })
                    QuickMenuToggleRow(stringResource(R.string.quick_menu_hud_battery), c.showBattery, accent, { onPerformanceHudConfigChanged(c.copy(showBattery = !c.showBattery)) })
                }
                QuickMenuToggleRow(stringResource(R.string.quick_menu_fps_limiter), fpsLimiterEnabled, accent, { onFpsLimiterEnabledChanged(!fpsLimiterEnabled) })
                if (fpsLimiterEnabled) {
                    QuickMenuAdjustmentRow(
                        label = stringResource(R.string.quick_menu_fps_limit),
                        valueText = fpsLimiterTarget.toString(),
                        fraction = fpsLimiterTarget / fpsLimiterMax.coerceAtLeast(1).toFloat(),
                        onDecrease = { onFpsLimiterChanged((fpsLimiterTarget - 5).coerceIn(FPS_LIMIT_MIN, fpsLimiterMax)) },
                        onIncrease = { onFpsLimiterChanged((fpsLimiterTarget + 5).coerceIn(FPS_LIMIT_MIN, fpsLimiterMax)) },
                        accentColor = accent,
                    )
                }
            }
            QuickMenuTab.POWER -> PowerControlQuickMenuTab(body, powerItemFocusRequester)
            QuickMenuTab.GAMESCOPE -> GamescopeQuickMenuTab(container, gamescopeScrollState, gamescopeItemFocusRequester, body)
            QuickMenuTab.NEURALSCALE -> NeuralscaleQuickMenuTab(container, neuralscaleScrollState, neuralscaleItemFocusRequester, body)
            QuickMenuTab.LSFG -> Column(body.verticalScroll(lsfgScrollState)) {
                QuickMenuAdjustmentRow(
                    label = stringResource(R.string.quick_menu_lsfg_multiplier),
                    valueText = "${lsfgMultiplier}×",
                    fraction = (lsfgMultiplier - 1) / 3f,
                    onDecrease = { onLsfgMultiplierChanged((lsfgMultiplier - 1).coerceIn(1, 4)) },
                    onIncrease = { onLsfgMultiplierChanged((lsfgMultiplier + 1).coerceIn(1, 4)) },
                    accentColor = accent,
                    requester = lsfgItemFocusRequester,
                )
                QuickMenuAdjustmentRow(
                    label = stringResource(R.string.quick_menu_lsfg_flow_scale),
                    valueText = "${(lsfgFlowScale * 100).toInt()}%",
                    fraction = lsfgFlowScale,
                    onDecrease = { onLsfgFlowScaleChanged((lsfgFlowScale - 0.05f).coerceIn(0.25f, 1f)) },
                    onIncrease = { onLsfgFlowScaleChanged((lsfgFlowScale + 0.05f).coerceIn(0.25f, 1f)) },
                    accentColor = accent,
                )
                QuickMenuToggleRow(stringResource(R.string.quick_menu_lsfg_performance_mode), lsfgPerformanceMode, accent, { onLsfgPerformanceModeChanged(!lsfgPerformanceMode) })
            }
            QuickMenuTab.INVITE -> Column(body.verticalScroll(rememberScrollState())) {
                val scope = rememberCoroutineScope()
                val friends = remember { inviteMenu.friends }
                if (friends.isEmpty()) {
                    Text(
                        stringResource(R.string.quick_menu_no_friends),
                        color = PluviaTheme.colors.textMuted,
                        modifier = Modifier.padding(16.dp).focusRequester(inviteItemFocusRequester).focusable(),
                    )
                }
                friends.forEachIndexed { index, friend ->
                    QuickMenuItemRow(
                        label = friend.name,
                        checked = null,
                        accentColor = accent,
                        onClick = { scope.launch(Dispatchers.IO) { inviteFriend(friend, inviteMenu) } },
                        requester = if (index == 0) inviteItemFocusRequester else null,
                        onSecondary = null,
                    )
                }
            }
            QuickMenuTab.EFFECTS -> Column(body.verticalScroll(effectsScrollState)) {
                QuickMenuChoiceChip(
                    text = stringResource(R.string.quick_menu_reset_effects),
                    selected = false,
                    accentColor = accent,
                    onClick = { renderer?.resetScreenEffects() },
                    modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth().focusRequester(effectsItemFocusRequester),
                )
            }
            QuickMenuTab.CONTROLLER -> Column(body.verticalScroll(controllerScrollState)) {
                controllerItems.forEachIndexed { index, item ->
                    val settings = when (item.id) {
                        ControllerToggleId.TOUCHSCREEN_MODE -> onTouchGestureSettingsClick
                        ControllerToggleId.SHOOTER_MODE -> onShooterModeSettingsClick
                    }
                    QuickMenuItemRow(
                        label = stringResource(item.labelRes),
                        checked = item.id in activeToggleIds,
                        accentColor = accent,
                        onClick = item.onToggle,
                        requester = if (index == 0) controllerItemFocusRequester else null,
                        onSecondary = settings,
                    )
                }
                QuickMenuToggleRow(stringResource(R.string.quick_menu_gyro), gyroMenu.enabled, accent, { gyroMenu.onEnabledChange(!gyroMenu.enabled) })
                QuickMenuChoiceChip(
                    text = stringResource(R.string.quick_menu_gyro_settings),
                    selected = false,
                    accentColor = accent,
                    onClick = { showGyroSettingsDialog.value = true },
                    modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth(),
                )
                QuickMenuChoiceChip(
                    text = stringResource(R.string.quick_menu_control_profiles),
                    selected = false,
                    accentColor = accent,
                    onClick = {
                        // Focus comes back to the tab's first row when the profiles close.
                        controlProfileReturnFocusRequester.value = controllerItemFocusRequester
                        showControlProfiles.value = true
                    },
                    modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth()
                        .then(if (controllerItems.isEmpty()) Modifier.focusRequester(controllerItemFocusRequester) else Modifier),
                )
                // The game's controller bindings, and the stick tuning of its on-screen profile.
                if (container != null) {
                    val context = LocalContext.current
                    val showBindings = remember { mutableStateOf(false) }
                    QuickMenuChoiceChip(
                        text = stringResource(R.string.library_controller_bindings),
                        selected = false,
                        accentColor = accent,
                        onClick = { showBindings.value = true },
                        modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth(),
                    )
                    QuickMenuChoiceChip(
                        text = stringResource(R.string.physical_controller_settings_dialog_title),
                        selected = false,
                        accentColor = accent,
                        onClick = {
                            onScreenControllerSettingsProfile.value =
                                OnScreenControllerProfile(ControlProfileService.current(container, InputControlsManager(context)))
                        },
                        modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth(),
                    )
                    if (showBindings.value) SteamControllerBindingEditorDialog(container.id, onDismiss = { showBindings.value = false })
                }
            }
            QuickMenuTab.TOOLS -> Column(body.verticalScroll(rememberScrollState())) {
                if (isWineProcessesLoading || wineProcesses.isEmpty()) {
                    Text(
                        stringResource(if (isWineProcessesLoading) R.string.quick_menu_processes_loading else R.string.quick_menu_no_processes),
                        color = PluviaTheme.colors.textMuted,
                        modifier = Modifier.padding(16.dp).focusRequester(toolsItemFocusRequester).focusable(),
                    )
                }
                wineProcesses.forEachIndexed { index, process ->
                    QuickMenuItemRow(
                        label = "${process.name} (${process.pid})",
                        checked = null,
                        accentColor = accent,
                        onClick = {},
                        requester = if (index == 0) toolsItemFocusRequester else null,
                        onSecondary = { onEndWineProcess(process) },
                        secondaryLabel = stringResource(R.string.quick_menu_end_process),
                    )
                }
            }
            else -> Box(body)
        }
    }
}

/**
 * A row of the menu that A (or a tap) runs, with an optional secondary action beside it that
 * Right moves to; [checked] shows a switch state when the row toggles something.
 */
@Composable
private fun QuickMenuItemRow(
    label: String,
    checked: Boolean?,
    accentColor: Color,
    onClick: () -> Unit,
    requester: FocusRequester?,
    onSecondary: (() -> Unit)?,
    secondaryLabel: String = stringResource(R.string.quick_menu_settings),
) {
    val focused = remember { mutableStateOf(false) }
    val secondary = remember { FocusRequester() }
    val keys = remember(onClick, onSecondary) { ItemRowKeyHandler(focused, onClick, onSecondary != null, secondary) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).onFocusChanged { focused.value = it.hasFocus }.onPreviewKeyEvent(keys)) {
            if (checked != null) {
                QuickMenuToggleRow(label, checked, accentColor, onClick, if (requester != null) Modifier.focusRequester(requester) else Modifier)
            } else {
                Text(
                    label,
                    modifier = Modifier.then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                        .clickable(onClick = onClick).padding(16.dp),
                )
            }
        }
        if (onSecondary != null) {
            TextButton(onClick = onSecondary, modifier = Modifier.focusRequester(secondary)) { Text(secondaryLabel) }
        }
    }
}

private const val FPS_LIMIT_MIN = 10
