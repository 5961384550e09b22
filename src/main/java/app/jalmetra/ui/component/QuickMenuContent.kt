/*
 * Builds the in-game quick menu overlay from values fixed when the class is constructed. invoke()
 * wraps everything in a full-size Box. A preview key handler on that Box, made by
 * quickMenuKeyHandler, acts on keys before focused children do, working through the shared
 * selectedTab and startHeld holders. Inside the Box, one layer fades according to isVisible, while
 * a tabs panel slides in from the left according to visibleState. These are two separate inputs,
 * so the layers only animate together when the caller changes both. Nearly every field is handed
 * straight to QuickMenuTabsContent, so this class adds only layout, animation and key routing.
 */
package app.jalmetra.ui.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import app.jalmetra.ui.data.PerformanceHudConfig
import app.jalmetra.ui.screen.xr.ImmersiveControls
import app.jalmetra.ui.screen.xr.ImmersiveSessionHooks

import com.caltania.container.Container
import com.caltania.renderer.GLRenderer
import com.caltania.renderer.VulkanRenderer

/**
 * Plain Boolean, Int, Float and list fields are fixed for one instance, so a new value only shows
 * once a new instance is built and invoked. The MutableState, MutableIntState and
 * MutableTransitionState fields are shared references: writes made through them by the key handler
 * or the tabs content land in the same holders the caller reads. Nullable fields such as hooks,
 * immersiveControls, renderer, glRenderer and the two settings callbacks are forwarded unchecked.
 * The tabs content receives its arguments by position, and many of them share a type
 * (FocusRequester, ScrollState, Boolean), so reordering either parameter list can bind values to
 * the wrong slot without a compile error.
 */
internal class QuickMenuContent(
    private val modifier: Modifier,
    private val isVisible: Boolean,
    private val selectedTab: androidx.compose.runtime.MutableIntState,
    private val availableTabs: List<QuickMenuTab>,
    private val hooks: ImmersiveSessionHooks?,
    private val startHeld: MutableState<Boolean>,
    private val visibleState: MutableTransitionState<Boolean>,
    private val onDismiss: () -> Unit,
    private val exitGameItem: QuickMenuItem,
    private val onItemSelected: (QuickMenuItem) -> Unit,
    private val exitFocusRequester: FocusRequester,
    private val hudTabFocusRequester: FocusRequester,
    private val isHtml5: Boolean,
    private val powerTabFocusRequester: FocusRequester,
    private val isGamescopeSession: Boolean,
    private val gamescopeTabFocusRequester: FocusRequester,
    private val hasNeuralscaleTab: Boolean,
    private val neuralscaleTabFocusRequester: FocusRequester,
    private val isLsfgAvailable: Boolean,
    private val lsfgTabFocusRequester: FocusRequester,
    private val inviteMenu: SteamInviteState,
    private val inviteTabFocusRequester: FocusRequester,
    private val hasEffectsTab: Boolean,
    private val effectsTabFocusRequester: FocusRequester,
    private val controllerTabFocusRequester: FocusRequester,
    private val toolsTabFocusRequester: FocusRequester,
    private val immersiveControls: ImmersiveControls?,
    private val immersiveTabFocusRequester: FocusRequester,
    private val selectedTabLabelResId: Int,
    private val isPerformanceHudEnabled: Boolean,
    private val performanceHudConfig: PerformanceHudConfig,
    private val fpsLimiterEnabled: Boolean,
    private val fpsLimiterTarget: Int,
    private val fpsLimiterMax: Int,
    private val lsfgMultiplier: Int,
    private val onPerformanceHudConfigChanged: (PerformanceHudConfig) -> Unit,
    private val onFpsLimiterEnabledChanged: (Boolean) -> Unit,
    private val onFpsLimiterChanged: (Int) -> Unit,
    private val hudScrollState: ScrollState,
    private val hudItemFocusRequester: FocusRequester,
    private val lsfgFlowScale: Float,
    private val lsfgPerformanceMode: Boolean,
    private val onLsfgMultiplierChanged: (Int) -> Unit,
    private val onLsfgFlowScaleChanged: (Float) -> Unit,
    private val onLsfgPerformanceModeChanged: (Boolean) -> Unit,
    private val lsfgBackend: androidx.compose.runtime.MutableState<LsfgBackend?>,
    private val container: Container,
    private val lsfgPresentMode: androidx.compose.runtime.MutableState<LsfgPresentMode?>,
    private val lsfgScrollState: ScrollState,
    private val lsfgItemFocusRequester: FocusRequester,
    private val inviteItemFocusRequester: FocusRequester,
    private val renderer: VulkanRenderer?,
    private val effectsItemFocusRequester: FocusRequester,
    private val effectsScrollState: ScrollState,
    private val glRenderer: GLRenderer?,
    private val powerItemFocusRequester: FocusRequester,
    private val gamescopeScrollState: ScrollState,
    private val gamescopeItemFocusRequester: FocusRequester,
    private val neuralscaleScrollState: ScrollState,
    private val neuralscaleItemFocusRequester: FocusRequester,
    private val wineProcesses: List<QuickMenuProcessInfo>,
    private val isWineProcessesLoading: Boolean,
    private val onEndWineProcess: (QuickMenuProcessInfo) -> Unit,
    private val toolsItemFocusRequester: FocusRequester,
    private val immersiveScrollState: ScrollState,
    private val immersiveItemFocusRequester: FocusRequester,
    private val controllerScrollState: ScrollState,
    private val gyroMenu: GyroQuickMenuState,
    private val isTouchscreenModeActive: Boolean,
    private val isShooterModeActive: Boolean,
    private val controllerItems: List<ControllerQuickMenuItem>,
    private val activeToggleIds: Set<ControllerToggleId>,
    private val controlProfileReturnFocusRequester: androidx.compose.runtime.MutableState<FocusRequester?>,
    private val lastControllerFocusRequester: androidx.compose.runtime.MutableState<FocusRequester?>,
    private val showControlProfiles: androidx.compose.runtime.MutableState<Boolean>,
    private val controllerItemFocusRequester: FocusRequester,
    private val onScreenControllerSettingsProfile: androidx.compose.runtime.MutableState<OnScreenControllerProfile?>,
    private val onTouchGestureSettingsClick: (() -> Unit)?,
    private val onShooterModeSettingsClick: (() -> Unit)?,
    private val showGyroSettingsDialog: androidx.compose.runtime.MutableState<Boolean>,
) {

// This must run inside a composition because it calls composables. It is declared without the
// operator modifier, so callers must write invoke() by name; calling the instance directly with ()
// does not compile. Recomposition reads the same constructor fields again, so what changes between
// frames comes from the state holders and from state inside the called composables.
@Composable
fun invoke() {
    // fillMaxSize comes after the caller's modifier, so the key handler sits on a node that spans
    // all the space this Box is given. Compose routes key events only along the path to the
    // focused node. The handler therefore runs only while focus is somewhere inside this Box; with
    // focus elsewhere, keys never reach it.
    val menuModifier = modifier
        .fillMaxSize()
        .onPreviewKeyEvent(
            onPreviewKeyEvent =
                remember(isVisible, selectedTab, availableTabs, hooks) {
                    // onPreviewKeyEvent sees each key before any focused child does, so this
                    // handler gets the first chance to act on it. remember rebuilds the handler
                    // only when isVisible, the selectedTab holder, availableTabs or hooks change. The key
                    // is the state holder itself, not its int value, so switching tabs keeps the
                    // same handler, and it reads the current tab through selectedTab. startHeld is
                    // not a key; the handler reads it through its MutableState.
                    quickMenuKeyHandler(
                        isVisible = isVisible,
                        selectedTab = selectedTab,
                        availableTabs = availableTabs,
                        hooks = hooks,
                        startHeld = startHeld,
                    )
                },
        )
    // Box draws later children on top of earlier ones, so the sliding panel is layered over the
    // fading layer. The fading layer keeps Box's default top-start placement, while the panel is
    // centred vertically on the start edge. Its offset of -fullWidth means, for example, that a
    // 360 px wide panel starts at x = -360 and moves to 0 over 200 ms, then leaves back to -360
    // over 150 ms.
    Box(menuModifier) {
        // This layer follows the plain isVisible flag, fading in over 200 ms and out over 150 ms.
        // Those are the same durations as the slide, so a show or hide that flips both inputs at
        // once ends both layers together. During the fade-out the content stays composed, and it
        // leaves composition only once the exit animation finishes.
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(150)),
        ) {
            // It receives hooks under the name registerSessionHooks, passed on even when null. It
            // also gets the same onDismiss that the tabs panel receives, so a dismiss from either
            // layer runs one caller-supplied handler.
            QuickMenuVisibilityContent(
                registerSessionHooks = hooks,
                onDismiss = onDismiss,
            )
        }
        // The panel slides in from and out to the left edge
        AnimatedVisibility(
            visibleState = visibleState,
            modifier = Modifier.align(Alignment.CenterStart),
            enter =
                slideInHorizontally(
                    animationSpec = tween(200),
                    initialOffsetX = { fullWidth ->
                        -fullWidth
                    },
                ),
            exit =
                slideOutHorizontally(
                    animationSpec = tween(150),
                    targetOffsetX = { fullWidth ->
                        -fullWidth
                    },
                ),
            content = {
                QuickMenuTabsContent(
                    selectedTab,
                    onDismiss,
                    exitGameItem,
                    onItemSelected,
                    exitFocusRequester,
                    hudTabFocusRequester,
                    isHtml5,
                    powerTabFocusRequester,
                    isGamescopeSession,
                    gamescopeTabFocusRequester,
                    hasNeuralscaleTab,
                    neuralscaleTabFocusRequester,
                    isLsfgAvailable,
                    lsfgTabFocusRequester,
                    inviteMenu,
                    inviteTabFocusRequester,
                    hasEffectsTab,
                    effectsTabFocusRequester,
                    controllerTabFocusRequester,
                    toolsTabFocusRequester,
                    immersiveControls,
                    immersiveTabFocusRequester,
                    selectedTabLabelResId,
                    isPerformanceHudEnabled,
                    performanceHudConfig,
                    fpsLimiterEnabled,
                    fpsLimiterTarget,
                    fpsLimiterMax,
                    lsfgMultiplier,
                    onPerformanceHudConfigChanged,
                    onFpsLimiterEnabledChanged,
                    onFpsLimiterChanged,
                    hudScrollState,
                    hudItemFocusRequester,
                    lsfgFlowScale,
                    lsfgPerformanceMode,
                    onLsfgMultiplierChanged,
                    onLsfgFlowScaleChanged,
                    onLsfgPerformanceModeChanged,
                    lsfgBackend,
                    container,
                    lsfgPresentMode,
                    lsfgScrollState,
                    lsfgItemFocusRequester,
                    inviteItemFocusRequester,
                    renderer,
                    effectsItemFocusRequester,
                    effectsScrollState,
                    glRenderer,
                    powerItemFocusRequester,
                    gamescopeScrollState,
                    gamescopeItemFocusRequester,
                    neuralscaleScrollState,
                    neuralscaleItemFocusRequester,
                    wineProcesses,
                    isWineProcessesLoading,
                    onEndWineProcess,
                    toolsItemFocusRequester,
                    immersiveScrollState,
                    immersiveItemFocusRequester,
                    controllerScrollState,
                    gyroMenu,
                    isTouchscreenModeActive,
                    isShooterModeActive,
                    controllerItems,
                    activeToggleIds,
                    controlProfileReturnFocusRequester,
                    lastControllerFocusRequester,
                    showControlProfiles,
                    controllerItemFocusRequester,
                    onScreenControllerSettingsProfile,
                    onTouchGestureSettingsClick,
                    onShooterModeSettingsClick,
                    showGyroSettingsDialog,
                )
            },
        )
    }
}
}
