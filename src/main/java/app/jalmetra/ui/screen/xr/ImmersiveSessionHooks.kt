package app.jalmetra.ui.screen.xr

import androidx.compose.ui.focus.FocusManager

import app.jalmetra.ui.screen.xr.windows.WindowsVrRuntimeService

/**
 * What the immersive (XR) host hands to the game's screen: the immersive quick-menu [controls],
 * the Windows VR runtime of the session, and the callbacks through which the quick menu tells
 * the host of its visibility and gives it the actions that the headset's controllers drive
 * (each registered when the menu is composed, null when it goes).
 */
class ImmersiveSessionHooks(
    val controls: ImmersiveControls,
    val windowsVrRuntimeService: WindowsVrRuntimeService?,
    val onQuickMenuVisibilityChanged: (Boolean) -> Unit,
    val onQuickMenuFocusRequested: (FocusManager?) -> Unit,
    val onQuickMenuCycleTabRequested: (((Int) -> Unit)?) -> Unit,
    val onQuickMenuAdjustRequested: (((Int) -> Boolean)?) -> Unit,
    val onQuickMenuTabRailRequested: ((() -> Unit)?) -> Unit,
    val onQuickMenuExitRequested: ((() -> Unit)?) -> Unit,
    val onQuickMenuActivateFocusedRequested: ((() -> Unit)?) -> Unit,
    val onQuickMenuToggleRequested: ((() -> Unit)?) -> Unit,
    val onQuickMenuStartGestureRequested: (((Boolean) -> Unit)?) -> Unit,
)

/**
 * The immersive tab of the quick menu: passthrough, the resize handles, the Windows VR runtime
 * (with its OpenComposite choice and status) and the screen effects that block direct rendering,
 * each with the host's change action.
 */
class ImmersiveControls(
    val passthroughEnabled: Boolean,
    val onPassthroughChanged: (Boolean) -> Unit,
    val directRenderBlockedByEffects: Boolean?,
    val onResetScreenEffects: () -> Unit,
    val resizeHandlesEnabled: Boolean,
    val onResizeHandlesChanged: (Boolean) -> Unit,
    val windowsVrEnabled: Boolean,
    val onWindowsVrChanged: (Boolean) -> Unit,
    val openCompositeEnabled: Boolean,
    val onOpenCompositeChanged: (Boolean) -> Unit,
    val windowsVrStatus: String?,
    val windowsVrRuntimeLabel: String,
    val onCheckOpenXrSupport: () -> Unit,
)
