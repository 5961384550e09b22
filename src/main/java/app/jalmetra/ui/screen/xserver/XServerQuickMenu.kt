package app.jalmetra.ui.screen.xserver

import android.hardware.Sensor
import android.hardware.SensorManager

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext

import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.data.GyroSettings
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.data.TouchGestureConfig
import app.jalmetra.display.GamescopeCommandQueue
import app.jalmetra.neuralscale.NeuralscaleSettings
import app.jalmetra.service.SteamService
import app.jalmetra.ui.component.ControllerQuickMenuItem
import app.jalmetra.ui.component.ControllerToggleId
import app.jalmetra.ui.component.GyroQuickMenuState
import app.jalmetra.ui.component.LsfgBackend
import app.jalmetra.ui.component.LsfgPresentMode
import app.jalmetra.ui.component.OnScreenControllerProfile
import app.jalmetra.ui.component.QuickMenuContent
import app.jalmetra.ui.component.QuickMenuItem
import app.jalmetra.ui.component.QuickMenuTab
import app.jalmetra.ui.component.SteamInviteState
import app.jalmetra.ui.component.dialog.ControlProfileLibraryDialog
import app.jalmetra.ui.component.dialog.GyroSettingsDialog
import app.jalmetra.ui.component.dialog.PhysicalControllerSettingsDialog
import app.jalmetra.ui.component.dialog.ShooterModeSettingsDialog
import app.jalmetra.ui.component.dialog.TouchGestureSettingsDialog
import app.jalmetra.ui.data.PerformanceHudConfig
import app.jalmetra.utils.ContainerUtils

import com.caltania.container.Container

/**
 * The running game's quick menu over its screen: shown while [visible], dismissed through
 * [onDismiss]; its leave-game action runs [onExitGame]. Its settings are the game's [container]'s
 * extras, which the tabs change and save.
 */
@Composable
internal fun XServerQuickMenu(
    visible: Boolean,
    container: Container,
    onDismiss: () -> Unit,
    onExitGame: () -> Unit,
) {
    val context = LocalContext.current
    // NeuralScale is offered once its Vulkan layer is installed.
    val hasNeuralscaleTab = remember { NeuralscaleSettings.layer(context.filesDir) != null }
    val selectedTab = remember { mutableIntStateOf(QuickMenuTab.HUD.ordinal) }
    // A Steam game's friends can be invited while Steam is signed in.
    val inviteMenu = remember(container) {
        val steamAppId = container.id.takeIf { GameSource.STEAM.matches(it) }?.let(ContainerUtils::extractGameIdFromContainerId)
        SteamInviteState(available = steamAppId != null && SteamService.isLoggedIn, appId = steamAppId ?: 0)
    }
    // The game's display is the gamescope compositor's, so its tab is always offered here.
    val availableTabs = remember {
        QuickMenuTab.available(
            isHtml5 = false, isGamescopeSession = true, hasNeuralscaleTab = hasNeuralscaleTab, isLsfgAvailable = false,
            hasInviteTab = inviteMenu.available, hasEffectsTab = false, hasImmersiveTab = false,
        )
    }
    val visibleState = remember { MutableTransitionState(false) }
    visibleState.targetState = visible
    val requesters = remember { List(21) { FocusRequester() } }
    val scrolls = List(8) { rememberScrollState() }
    val hudEnabled = remember { mutableStateOf(false) }
    val hudConfig = remember { mutableStateOf(PerformanceHudConfig()) }
    val fpsLimiterEnabled = remember(container) { mutableStateOf(NeuralscaleSettings.fpsLimit(container) > 0) }
    val fpsLimiterTarget = remember(container) {
        mutableIntStateOf(container.getExtra("fpsLimiterTarget", "").trim().toIntOrNull()?.takeIf { it > 0 } ?: 60)
    }
    val lsfgMultiplier = remember { mutableIntStateOf(2) }
    val lsfgFlowScale = remember { mutableFloatStateOf(1f) }
    val lsfgPerformanceMode = remember { mutableStateOf(false) }
    val gyroSettings = remember(container) { mutableStateOf(GyroSettings.fromContainer(container)) }
    val showGyroSettings = remember { mutableStateOf(false) }
    val showControlProfiles = remember { mutableStateOf(false) }
    val controllerSettingsProfile = remember { mutableStateOf<OnScreenControllerProfile?>(null) }
    // The session's touch input modes; each row's settings are the container's.
    val activeToggles = remember { mutableStateOf(emptySet<ControllerToggleId>()) }
    val showTouchGestureSettings = remember { mutableStateOf(false) }
    val showShooterModeSettings = remember { mutableStateOf(false) }
    val controllerItems = remember {
        listOf(
            ControllerToggleId.TOUCHSCREEN_MODE to R.string.quick_menu_touchscreen_mode,
            ControllerToggleId.SHOOTER_MODE to R.string.quick_menu_shooter_mode,
        ).map { (id, label) ->
            ControllerQuickMenuItem(id, label) { activeToggles.value = activeToggles.value.let { if (id in it) it - id else it + id } }
        }
    }
    val exitGameItem = remember { QuickMenuItem(QuickMenuItem.EXIT_GAME, R.string.quick_menu_exit_game) }

    // The limiter's values are the container's, and the compositor caps the frames (0: no cap).
    fun saveFpsLimit(enabled: Boolean, target: Int) {
        fpsLimiterEnabled.value = enabled
        fpsLimiterTarget.intValue = target
        container.putExtra("fpsLimiterEnabled", enabled.toString())
        container.putExtra("fpsLimiterTarget", target.toString())
        container.saveData()
        GamescopeCommandQueue.setFpsLimit(if (enabled) target else 0)
    }

    fun saveGyro(settings: GyroSettings) {
        gyroSettings.value = settings
        settings.saveTo(container)
    }

    // Focus goes to the selected tab when the menu opens, so the pad's keys reach the menu.
    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        withFrameNanos { }
        runCatching { requesters[1 + selectedTab.intValue].requestFocus() }
    }

    QuickMenuContent(
        Modifier, visible, selectedTab, availableTabs, null, remember { mutableStateOf(false) }, visibleState,
        onDismiss, exitGameItem,
        { item ->
            when (item.id) {
                QuickMenuItem.EXIT_GAME -> onExitGame()
                QuickMenuItem.PERFORMANCE_HUD -> hudEnabled.value = !hudEnabled.value
            }
        },
        requesters[0], requesters[1], false, requesters[2], true, requesters[3], hasNeuralscaleTab, requesters[4], false,
        requesters[5], inviteMenu, requesters[6], false, requesters[7], requesters[8],
        requesters[9], null, requesters[10], QuickMenuTab.entries[selectedTab.intValue].labelRes,
        hudEnabled.value, hudConfig.value, fpsLimiterEnabled.value, fpsLimiterTarget.intValue, FPS_LIMIT_MAX,
        lsfgMultiplier.intValue, { hudConfig.value = it }, { saveFpsLimit(it, fpsLimiterTarget.intValue) },
        { saveFpsLimit(fpsLimiterEnabled.value, it) }, scrolls[0], requesters[11], lsfgFlowScale.floatValue,
        lsfgPerformanceMode.value, { lsfgMultiplier.intValue = it }, { lsfgFlowScale.floatValue = it },
        { lsfgPerformanceMode.value = it }, remember { mutableStateOf<LsfgBackend?>(null) }, container,
        remember { mutableStateOf<LsfgPresentMode?>(null) }, scrolls[1], requesters[12], requesters[13], null,
        requesters[14], scrolls[2], null, requesters[15], scrolls[3], requesters[16], scrolls[4], requesters[17],
        emptyList(), false, {}, requesters[18], scrolls[5], requesters[19], scrolls[6],
        // The gyro is on while it drives an output: the one chosen last.
        GyroQuickMenuState(gyroSettings.value.mode != 0) { on ->
            saveGyro(gyroSettings.value.let { it.copy(mode = if (on) it.lastTarget else 0) })
        },
        ControllerToggleId.TOUCHSCREEN_MODE in activeToggles.value, ControllerToggleId.SHOOTER_MODE in activeToggles.value,
        controllerItems, activeToggles.value,
        remember { mutableStateOf(null) }, remember { mutableStateOf(null) }, showControlProfiles,
        requesters[20], controllerSettingsProfile, { showTouchGestureSettings.value = true }, { showShooterModeSettings.value = true },
        showGyroSettings,
    ).invoke()

    // The controller tab's dialogs open over the menu.
    if (showGyroSettings.value) {
        GyroSettingsDialog(
            gyroSettings.value,
            tiltAvailable = remember { context.getSystemService(SensorManager::class.java)?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null },
            hasGyroControlAssigned = { false },
            onDismiss = { showGyroSettings.value = false },
            onSave = {
                saveGyro(it)
                showGyroSettings.value = false
            },
            // A control is assigned in the on-screen profiles.
            onAssignControl = {
                saveGyro(it)
                showGyroSettings.value = false
                showControlProfiles.value = true
            },
        )
    }
    if (showControlProfiles.value) ControlProfileLibraryDialog(container, onDismiss = { showControlProfiles.value = false })
    if (showTouchGestureSettings.value) {
        TouchGestureSettingsDialog(
            TouchGestureConfig.fromContainer(container),
            showHtml5Extras = false,
            onDismiss = { showTouchGestureSettings.value = false },
            onSave = {
                it.saveTo(container)
                showTouchGestureSettings.value = false
            },
        )
    }
    if (showShooterModeSettings.value) {
        ShooterModeSettingsDialog(
            ShooterModeConfig.fromContainer(container),
            DEFAULT_JOYSTICK_OPACITY,
            onDismiss = { showShooterModeSettings.value = false },
            onSave = {
                it.saveTo(container)
                showShooterModeSettings.value = false
            },
        )
    }
    controllerSettingsProfile.value?.let { shown ->
        PhysicalControllerSettingsDialog(shown.profile, onDismiss = { controllerSettingsProfile.value = null }, onSave = shown.profile::save)
    }
}

/** The on-screen joysticks' opacity while shooter mode's settings set none: the elements' own. */
private const val DEFAULT_JOYSTICK_OPACITY = 1f

/** The highest frame cap the HUD tab's limiter offers. */
private const val FPS_LIMIT_MAX = 120
