/*
 * Builds the immersive activity's screen: an XServer view plus three layers drawn above it, a
 * booting splash, a controls onboarding panel and a pointer mode indicator. Nearly every callback
 * handed to the XServer screen reads or writes fields on the activity, so the activity is the
 * shared state between this UI, the XR session and the quick menu. Window map and unmap events
 * keep a count of non-system windows, and that count decides when the splash goes away. The quick
 * menu hooks pass the menu's own functions back to the activity so it can drive the menu later.
 */
package app.jalmetra.ui.screen.xr

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.jalmetra.PluviaApp
import app.jalmetra.ui.components.BootingSplash
import app.jalmetra.ui.screen.xr.windows.WindowsVrRuntimeConfig
import app.jalmetra.ui.screen.xserver.XServerScreen
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.WineProcessSnapshotHelper
import com.caltania.renderer.VulkanRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Root content of [ImmersiveXrActivity]: hosts the XServer screen wired to the immersive session hooks,
 * plus the booting splash, the controls onboarding and the pointer mode indicator on top of it.
 */
internal class ImmersiveXrActivityOnCreateLambda(
    private val activity: ImmersiveXrActivity,
    private val appId: String,
    private val isOffline: Boolean,
) {
    /**
     * Control values are read from the activity each time this runs, so the quick menu shows
     * whatever the activity holds at that composition.
     */
    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        val viewModel = activity.viewModel
        // Collection pauses while the lifecycle is below STARTED, so view model updates are not
        // consumed in the background.
        val state by viewModel.state.collectAsStateWithLifecycle()

        // Enabled only after XServerScreen has registered an action through setBackAction; until
        // then back falls through to the activity's default behaviour.
        BackHandler(enabled = activity.backAction != null) {
            activity.backAction?.invoke()
        }

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Launched straight into the app rather than the container, with the offline flag
            // passed through.
            XServerScreen(
                appId = appId,
                bootToContainer = false,
                offlineMode = isOffline,
                setBackAction = { action -> activity.backAction = action },
                onExit = { activity.finish() },
                onExitProcess = { callback -> viewModel.exitSteamApp(context, appId) { callback?.invoke(); activity.finish() } },
                onWindowMapped = { ctx, window ->
                    if (!WineProcessSnapshotHelper.isSystemProcessName(window.className)) {
                        // Only windows whose class name is not a system process count, so helper
                        // windows do not hide the splash; the first game window takes the count
                        // from 0 to 1.
                        activity.mappedWindowCount += 1
                    }
                    viewModel.onWindowMapped(ctx, window, appId)
                    activity.showControlsOnboarding = true
                },
                onWindowUnmapped = { window ->
                    if (!WineProcessSnapshotHelper.isSystemProcessName(window.className)) {
                        // Clamped at zero, so an unmap with nothing counted (count 0) stays 0
                        // instead of going to -1, which would keep the splash hidden after the
                        // next map.
                        activity.mappedWindowCount = maxOf(0, activity.mappedWindowCount - 1)
                    }
                },
                onGameLaunchError = { error ->
                    viewModel.onGameLaunchError(error)
                    val enabled = if (activity.immersiveSettingsLoaded) {
                        // Once immersive settings are loaded the in-memory flag is the answer;
                        // before that, the container's own VR config is consulted.
                        activity.windowsVrEnabled
                    } else {
                        // A failed container lookup is turned into null by runCatching, which
                        // drops through to the in-memory flag instead of throwing out of the error
                        // path.
                        val container = activity.cachedContainer
                            ?: runCatching { ContainerUtils.getContainer(activity, appId) }.getOrNull()
                        if (container != null) {
                            WindowsVrRuntimeConfig.from(container).enabled
                        } else {
                            activity.windowsVrEnabled
                        }
                    }
                    if (enabled) {
                        // The status write is posted to the UI thread, so it happens there
                        // whichever thread reports the error.
                        activity.runOnUiThread {
                            activity.windowsVrStatus = "Guest stopped: $error"
                        }
                        // Only reached when VR is on; a null service skips the notification, and
                        // the activity finishes either way.
                        activity.windowsVrRuntimeService?.onGuestProcessError(error)
                    }
                    activity.finish()
                },
                immersiveSessionHooks = ImmersiveSessionHooks(
                    controls = ImmersiveControls(
                        passthroughEnabled = activity.passthroughEnabled,
                        onPassthroughChanged = { desired ->
                            activity.passthroughEnabled = desired
                            if (activity.xrSessionHandle != 0L) {
                                // A handle of 0 means no native session, so only the stored flag
                                // changes before it is persisted.
                                XrNative.nativeSetPassthroughEnabled(activity.xrSessionHandle, desired)
                            }
                            activity.persistImmersiveSettings(appId)
                        },
                        directRenderBlockedByEffects = activity.directRenderBlockedByEffects,
                        onResetScreenEffects = {
                            val vulkanRenderer = PluviaApp.xServerView?.renderer as? VulkanRenderer
                            vulkanRenderer?.resetScreenEffects()
                            activity.directRenderBlockedByEffects = vulkanRenderer?.isEffectsRequireCompositor()
                            Timber.i("Immersive: screen effects reset from quick menu, blocked=%s", activity.directRenderBlockedByEffects)
                        },
                        resizeHandlesEnabled = activity.resizeHandlesEnabled,
                        onResizeHandlesChanged = { enabled ->
                            activity.resizeHandlesEnabled = enabled
                            activity.xrPointerModeActive = enabled
                            activity.lastLeftActionPressed = false
                            activity.lastRightActionPressed = false
                            if (!enabled) {
                                // Turning handles off also ends pointer mode, so any grab and both
                                // cursor positions are dropped; the action press latches are reset
                                // on every toggle.
                                activity.pointerGrabHand = null
                                activity.pointerCursorLeftValid = false
                                activity.pointerCursorRightValid = false
                            }
                            Timber.i(
                                "Immersive: resize handles toggled %s from quick menu, pointer mode now %s",
                                enabled,
                                enabled,
                            )
                        },
                        windowsVrEnabled = activity.windowsVrEnabled,
                        onWindowsVrChanged = { enabled ->
                            activity.windowsVrEnabled = enabled
                            activity.windowsVrStatus = if (enabled) "Restart required" else "Disabled"
                            activity.persistImmersiveSettings(appId)
                        },
                        openCompositeEnabled = activity.openCompositeEnabled,
                        onOpenCompositeChanged = { enabled ->
                            activity.openCompositeEnabled = enabled
                            activity.windowsVrStatus = "Restart required"
                            activity.persistImmersiveSettings(appId)
                        },
                        windowsVrStatus = activity.windowsVrStatus,
                        windowsVrRuntimeLabel = if (activity.openCompositeEnabled) "OpenVR compatibility" else "Native OpenXR",
                        onCheckOpenXrSupport = {
                            activity.lifecycleScope.launch(Dispatchers.IO) {
                                // Runs on the IO dispatcher inside the activity's lifecycle scope,
                                // so the check is cancelled if the activity is destroyed.
                                immersiveAction12(activity)
                            }
                        },
                    ),
                    windowsVrRuntimeService = activity.windowsVrRuntimeService,
                    onQuickMenuVisibilityChanged = { visible ->
                        Timber.i("Immersive: quick menu visibility changed to %b", visible)
                        activity.quickMenuVisible = visible
                        if (activity.xrSessionHandle != 0L) {
                            // The native overlay is kept in step with the menu only while a
                            // session handle exists.
                            XrNative.nativeSetWindowsOverlayVisible(activity.xrSessionHandle, visible)
                        }
                        if (visible) {
                            // Each time the menu opens, whether effects need the compositor is
                            // checked again, so the blocked flag reflects the renderer's current
                            // effects; a renderer that is missing or not Vulkan leaves it null.
                            val vulkanRenderer = PluviaApp.xServerView?.renderer as? VulkanRenderer
                            activity.directRenderBlockedByEffects = vulkanRenderer?.isEffectsRequireCompositor()
                        }
                    },
                    onQuickMenuFocusRequested = { focusManager ->
                        activity.quickMenuFocusManager = focusManager
                    },
                    onQuickMenuCycleTabRequested = { cycleTab ->
                        activity.quickMenuCycleTab = cycleTab
                    },
                    onQuickMenuAdjustRequested = { adjust ->
                        activity.quickMenuAdjustmentControl = adjust
                    },
                    onQuickMenuTabRailRequested = { focusTabRail ->
                        activity.quickMenuFocusTabRail = focusTabRail
                    },
                    onQuickMenuExitRequested = { focusExit ->
                        activity.quickMenuFocusExit = focusExit
                    },
                    onQuickMenuActivateFocusedRequested = { activateFocused ->
                        activity.quickMenuFocusedActivate = activateFocused
                    },
                    onQuickMenuToggleRequested = { toggle ->
                        activity.quickMenuToggle = toggle
                    },
                    onQuickMenuStartGestureRequested = { record ->
                        activity.quickMenuSetStartHeld = record
                    },
                ),
            )

            // Show the booting screen until the Wine guest has mapped a real window.
            val showSplash = state.showBootingSplash &&
                activity.mappedWindowCount == 0 &&
                !activity.overlayPausedUi

            // Keyed on showSplash, so it reruns only when visibility flips rather than on every
            // recomposition.
            LaunchedEffect(showSplash) {
                if (showSplash) {
                    // Start time is recorded when the splash appears and a boot ad is requested.
                    activity.bootingSplashStartTime = System.currentTimeMillis()
                    activity.viewModel.fetchBootAd()
                } else {
                    // Hiding the splash clears its content and the ad, so a later splash starts
                    // fresh.
                    activity.bootingSplashContent = null
                    activity.viewModel.clearBootAd()
                }
            }

            // Placed after XServerScreen in the Box, so it is drawn above the XServer view.
            BootingSplash(
                visible = showSplash,
                status = state.bootingSplashText,
                heroImageUrl = state.bootingSplashHeroImageUrl,
                ad = state.bootAd,
            )

            // Set visible by every window map event and hidden only by its own dismiss callback.
            ImmersiveControlsOnboarding(
                isVisible = activity.showControlsOnboarding,
                onDismiss = { activity.showControlsOnboarding = false },
            )

            // Visible while pointer mode is active, which the resize handle toggle sets and
            // clears.
            ImmersiveModeChangeIndicator(
                isVisible = activity.xrPointerModeActive,
            )

        }
    }
}
