/*
 * Draws the quick menu's side panel: a themed Surface whose width is picked from the selected tab
 * index, filled by QuickMenuPanelBody. Every piece of state, focus requester, scroll state and
 * callback comes in through the constructor and goes unchanged to the body. The class reads only
 * selectedTab itself, to size the panel. The instance is a composable function taking an
 * AnimatedVisibilityScope, so it can be passed wherever content of that shape is expected. The
 * MutableState and MutableIntState objects are shared by reference, so any writes the body makes
 * to them are seen by the code that created them.
 */
package app.jalmetra.ui.component

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.data.PerformanceHudConfig
import app.jalmetra.ui.screen.xr.ImmersiveControls
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.themedPanelColor
import app.jalmetra.ui.util.adaptivePanelWidth

import com.caltania.container.Container
import com.caltania.renderer.GLRenderer
import com.caltania.renderer.VulkanRenderer

/**
 * Side panel of the quick menu. Its width depends on the selected tab.
 */
internal class QuickMenuPanelContent(
  private val selectedTab: MutableIntState,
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
  private val lsfgBackend: MutableState<LsfgBackend?>,
  private val container: Container?,
  private val lsfgPresentMode: MutableState<LsfgPresentMode?>,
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
  private val controlProfileReturnFocusRequester: MutableState<FocusRequester?>,
  private val lastControllerFocusRequester: MutableState<FocusRequester?>,
  private val showControlProfiles: MutableState<Boolean>,
  private val controllerItemFocusRequester: FocusRequester,
  private val onScreenControllerSettingsProfile: MutableState<OnScreenControllerProfile?>,
  private val onTouchGestureSettingsClick: (() -> Unit)?,
  private val onShooterModeSettingsClick: (() -> Unit)?,
  private val showGyroSettingsDialog: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {

  // Runs on every composition of the panel. Width is the only thing decided here. Because
  // selectedTab.intValue is a snapshot-state read, a change to the tab index recomposes this
  // function and recomputes the width, whether the change comes from the body, which gets the same
  // state object, or from elsewhere. The Surface and body are then rebuilt with the new width and
  // the current constructor values.
  @Composable
  override fun invoke(
    animatedVisibilityScope: AnimatedVisibilityScope,
  ) {
    // The base width depends only on the tab index, and adaptivePanelWidth adjusts it. Only
    // indices 7 and 8 pass an explicit second argument; every other index, including negative or
    // unexpected ones, falls to 400.dp with the function's default argument. For example,
    // selectedTab = 3 ends up as 400.dp.adaptivePanelWidth(), and selectedTab = 7 as
    // 800.dp.adaptivePanelWidth(0.95f).
    val panelWidth =
      when (selectedTab.intValue) {
        // Tab index 7 gets the widest base, 800.dp, twice the default, with 0.95f passed as the
        // second argument. Changing which tab sits at index 7 also changes which tab gets this
        // width, since the match is on the raw number.
        7 -> 800.dp.adaptivePanelWidth(0.95f)
        // Tab index 8 gets a middle base of 500.dp with 0.9f passed, so it lies between the
        // default 400.dp and the 800.dp of index 7.
        8 -> 500.dp.adaptivePanelWidth(0.9f)
        else -> 400.dp.adaptivePanelWidth()
      }
    // The panel takes a fixed width and fills the full height its parent allows. Only the top-end
    // and bottom-end corners are rounded, so the start edge stays square. Shadow elevation 24.dp
    // is far above the 2.dp tonal elevation, which gives the panel a strong shadow against
    // whatever is drawn behind it.
    Surface(
      modifier = Modifier.width(panelWidth).fillMaxHeight(),
      shape = RoundedCornerShape(topEnd = PluviaTheme.radius(24.dp), bottomEnd = PluviaTheme.radius(24.dp)),
      color = themedPanelColor(MaterialTheme.colorScheme.surface),
      tonalElevation = 2.dp,
      shadowElevation = 24.dp,
    ) {
      // Every argument is forwarded by name with the same name, and nothing is transformed here.
      // To give the body a new value from outside, add it both to the constructor and to this
      // call. Named arguments make the order irrelevant. The body receives selectedTab as the same
      // MutableIntState read above, so if it switches tabs, the panel width follows on the next
      // recomposition.
      QuickMenuPanelBody(
        onDismiss = onDismiss,
        exitGameItem = exitGameItem,
        onItemSelected = onItemSelected,
        exitFocusRequester = exitFocusRequester,
        selectedTab = selectedTab,
        hudTabFocusRequester = hudTabFocusRequester,
        isHtml5 = isHtml5,
        powerTabFocusRequester = powerTabFocusRequester,
        isGamescopeSession = isGamescopeSession,
        gamescopeTabFocusRequester = gamescopeTabFocusRequester,
        hasNeuralscaleTab = hasNeuralscaleTab,
        neuralscaleTabFocusRequester = neuralscaleTabFocusRequester,
        isLsfgAvailable = isLsfgAvailable,
        lsfgTabFocusRequester = lsfgTabFocusRequester,
        inviteMenu = inviteMenu,
        inviteTabFocusRequester = inviteTabFocusRequester,
        hasEffectsTab = hasEffectsTab,
        effectsTabFocusRequester = effectsTabFocusRequester,
        controllerTabFocusRequester = controllerTabFocusRequester,
        toolsTabFocusRequester = toolsTabFocusRequester,
        immersiveControls = immersiveControls,
        immersiveTabFocusRequester = immersiveTabFocusRequester,
        selectedTabLabelResId = selectedTabLabelResId,
        isPerformanceHudEnabled = isPerformanceHudEnabled,
        performanceHudConfig = performanceHudConfig,
        fpsLimiterEnabled = fpsLimiterEnabled,
        fpsLimiterTarget = fpsLimiterTarget,
        fpsLimiterMax = fpsLimiterMax,
        lsfgMultiplier = lsfgMultiplier,
        onPerformanceHudConfigChanged = onPerformanceHudConfigChanged,
        onFpsLimiterEnabledChanged = onFpsLimiterEnabledChanged,
        onFpsLimiterChanged = onFpsLimiterChanged,
        hudScrollState = hudScrollState,
        hudItemFocusRequester = hudItemFocusRequester,
        lsfgFlowScale = lsfgFlowScale,
        lsfgPerformanceMode = lsfgPerformanceMode,
        onLsfgMultiplierChanged = onLsfgMultiplierChanged,
        onLsfgFlowScaleChanged = onLsfgFlowScaleChanged,
        onLsfgPerformanceModeChanged = onLsfgPerformanceModeChanged,
        lsfgBackend = lsfgBackend,
        container = container,
        lsfgPresentMode = lsfgPresentMode,
        lsfgScrollState = lsfgScrollState,
        lsfgItemFocusRequester = lsfgItemFocusRequester,
        inviteItemFocusRequester = inviteItemFocusRequester,
        renderer = renderer,
        effectsItemFocusRequester = effectsItemFocusRequester,
        effectsScrollState = effectsScrollState,
        glRenderer = glRenderer,
        powerItemFocusRequester = powerItemFocusRequester,
        gamescopeScrollState = gamescopeScrollState,
        gamescopeItemFocusRequester = gamescopeItemFocusRequester,
        neuralscaleScrollState = neuralscaleScrollState,
        neuralscaleItemFocusRequester = neuralscaleItemFocusRequester,
        wineProcesses = wineProcesses,
        isWineProcessesLoading = isWineProcessesLoading,
        onEndWineProcess = onEndWineProcess,
        toolsItemFocusRequester = toolsItemFocusRequester,
        immersiveScrollState = immersiveScrollState,
        immersiveItemFocusRequester = immersiveItemFocusRequester,
        controllerScrollState = controllerScrollState,
        gyroMenu = gyroMenu,
        isTouchscreenModeActive = isTouchscreenModeActive,
        isShooterModeActive = isShooterModeActive,
        controllerItems = controllerItems,
        activeToggleIds = activeToggleIds,
        controlProfileReturnFocusRequester = controlProfileReturnFocusRequester,
        lastControllerFocusRequester = lastControllerFocusRequester,
        showControlProfiles = showControlProfiles,
        controllerItemFocusRequester = controllerItemFocusRequester,
        onScreenControllerSettingsProfile = onScreenControllerSettingsProfile,
        onTouchGestureSettingsClick = onTouchGestureSettingsClick,
        onShooterModeSettingsClick = onShooterModeSettingsClick,
        showGyroSettingsDialog = showGyroSettingsDialog,
      )
    }
  }
}
