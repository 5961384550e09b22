package app.jalmetra.html5.host

import android.content.Context

import androidx.compose.runtime.MutableState

import app.jalmetra.PluviaApp
import app.jalmetra.html5.input.Html5OverlaySeed
import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.runtime.WebViewContainer

import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Seeds the overlay into the active ControlsProfile when the engine profile has
 * one, persists the profile id and smart-overlay flag into the container, and
 * reloads the on-screen controls if seeding changed the profile.
 */
internal suspend fun updateWebViewContainer(
    profile: EngineProfile?,
    context: Context,
    activeControlsProfile: ControlsProfile,
    packSynthMap: Map<String, String>,
    appId: String,
    smartOverlayVisible: Boolean,
    containerState: MutableState<WebViewContainer>,
) {
    // This stays false when the engine profile has no overlay, so the controls view is not
    // reloaded.
    var profileIdChanged = false
    // resolved is always activeControlsProfile itself, because also only adds the seeding side
    // effect.
    val resolved = activeControlsProfile.also { activeCp ->
        if (profile?.overlay == null) return@also
        val mgr = InputControlsManager(context)
        profileIdChanged = Html5OverlaySeed.seedIfEmpty(
            context = context,
            profile = activeCp,
            manager = mgr,
            packSynthMap = packSynthMap,
        )
    }
    // Persist the active ControlsProfile id and the smart-overlay flag to the
    // container for this app.
    WebViewScreenViewModel.slugFromAppId(appId)?.let { slug ->
        // copy() off the latest state so no other container field is clobbered.
        val persisted = containerState.value.copy(
            controlsProfileId = resolved.id,
            smartOverlayEnabled = smartOverlayVisible,
        )
        // A failed save is logged and ignored, and the compose state is still updated below.
        runCatching { WebViewContainer.save(slug, persisted) }
            .onFailure { Timber.tag("WebViewScreen").w(it, "controlsProfileId persist failed") }
        // Reflect the new id in the compose state.
        withContext(Dispatchers.Main) { containerState.value = persisted }
    }
    // Only reload the controls view if seeding changed the profile.
    if (profileIdChanged) {
        // Load the elements and repaint inside the view's post{} on the main thread.
        withContext(Dispatchers.Main) {
            // If no controls view exists at this point, the reload is skipped.
            PluviaApp.inputControlsView?.let { view ->
                val cp = resolved
                // post queues the load and repaint on the view's main-thread queue.
                view.post {
                    cp.loadElements(view)
                    view.invalidate()
                }
            }
        }
    }
}
