package app.jalmetra.optimize

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import app.jalmetra.ui.component.parseBooleanExtra
import app.jalmetra.ui.component.parsePositiveFpsLimit
import com.caltania.container.Container
import com.caltania.core.GPUInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

object OptimizeController {

    /**
     * SupervisorJob keeps one failed event write from cancelling the other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private suspend fun reconcile(
        ctx: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state0: OptimizeLocalState,
        currentProfile: OptimizeProfile?,
        windowDir: FileWindowDir,
    ): Pair<OptimizeLocalState, Boolean> {
        val plan = SwitchPlan.of(state0, currentProfile)
        // An empty plan leaves the state unchanged and counts as fully reconciled.
        if (plan.isEmpty()) return state0 to true
        var state = state0
        var anyDeferred = false
        // Switch leg first.
        for (prof in plan.revertPending) {
            val ladder = state.ladder(prof)
            val pend = ladder.pending ?: continue
            if (OptimizeReverter.revertLevers(ctx, container, pend.levers)) {
                store.dropRungDir(prof, pend.rung.rungId)
                val newBaseline =
                    if (pend.revert != null && pend.baseline != null) pend.baseline else ladder.baselineOverride
                state = state.withLadder(prof, ladder.copy(pending = null, baselineOverride = newBaseline))
            } else {
                // The pending rung stays in the ladder, so a later reconcile retries the revert.
                anyDeferred = true
            }
        }
        for ((prof, rungId) in plan.revertKept) {
            val ladder = state.ladder(prof)
            val kept = ladder.kept.firstOrNull { it.rungId == rungId && it.applied } ?: continue
            if (OptimizeReverter.revertLevers(ctx, container, kept.levers)) {
                store.dropRungDir(prof, rungId)
                // Identity match replaces only the entry found above, even if another entry is
                // equal by value.
                val updated = ladder.kept.map { if (it === kept) it.copy(applied = false) else it }
                state = state.withLadder(prof, ladder.copy(kept = updated))
            } else {
                anyDeferred = true
            }
        }
        // A deferred revert stops here so no rung is reapplied over levers still in place, and a
        // null profile has nothing to reapply. The Boolean is true only when nothing was deferred.
        if (anyDeferred || currentProfile == null) return state to !anyDeferred
        // Reapply leg (fresh-layout path per rung).
        for (rungId in plan.reapply) {
            // The ladder is re-read each pass because earlier passes may have replaced it in
            // state.
            val ladder = state.ladder(currentProfile)
            val kept = ladder.kept.firstOrNull { it.rungId == rungId && !it.applied } ?: continue
            val rung = Rung.parse(kept.rung)
            // A rung that no longer parses cannot be applied, so it is removed from kept instead
            // of being retried forever.
            if (rung == null) {
                state = state.withLadder(currentProfile, ladder.copy(kept = ladder.kept - kept))
                continue
            }
            val roots = this.roots(ctx, appId, container)
            val dir = store.rungDir(currentProfile, rungId)
            when (val outcome =
                OptimizeApplier.apply(ctx, container, roots, dir, rung, freshLayout = true, probe = windowDir)) {
                is ApplyOutcome.Applied -> {
                    val updated = kept.copy(levers = outcome.levers, appliedAt = System.currentTimeMillis(), applied = true)
                    val list = ladder.kept.map { if (it === kept) updated else it }
                    state = state.withLadder(currentProfile, ladder.copy(kept = list))
                }
                is ApplyOutcome.Failed -> {
                    Timber.tag("Optimize").w("Putting ${rung.rungId} back failed: ${outcome.reason}; dropping it")
                    state = state.withLadder(currentProfile, ladder.copy(kept = ladder.kept - kept))
                }
                is ApplyOutcome.Deferred -> {
                    Timber.tag("Optimize").i("Putting ${rung.rungId} back deferred: ${outcome.reason}")
                    // The entry stays unapplied, so the next reconcile tries it again.
                    anyDeferred = true
                }
                is ApplyOutcome.NoOp -> {
                    Timber.tag("Optimize").i("Putting ${rung.rungId} back wrote nothing: values already at or below target or not in the file")
                    // It is marked applied with no levers, so a later revert has nothing to undo.
                    val updated = kept.copy(
                        levers = emptyList(),
                        appliedAt = System.currentTimeMillis(),
                        applied = true,
                    )
                    val list = ladder.kept.map { if (it === kept) updated else it }
                    state = state.withLadder(currentProfile, ladder.copy(kept = list))
                }
            }
        }
        return state to !anyDeferred
    }

    private fun event(
        appId: String, type: String, localState: OptimizeLocalState?, profile: OptimizeProfile?,
        cls: String? = null, kind: String? = null, rungId: String? = null,
        unverified: Boolean = false, fields: JSONObject? = null,
    ) {
        // Version and time are captured on the caller's thread, so the event reflects the moment
        // of the call, not when the IO job runs.
        val rulesVersion = localState?.lastRulesVersion
        val now = System.currentTimeMillis()
        scope.launch {
            recordEvent(type, appId, profile, cls, kind, rungId, rulesVersion, unverified, fields, now = now)
        }
    }

    private fun cardEvent(
        appId: String,
        type: String,
        localState: OptimizeLocalState?,
        card: OptimizeCard,
        profile: OptimizeProfile? = card.profile,
    ) {
        val cls = card.cls ?: card.metrics?.cls
        event(
            appId = appId,
            type = type,
            localState = localState,
            profile = profile,
            cls = cls,
            kind = card.kind,
            rungId = card.rungId,
            unverified = card.unverified,
        )
    }

    fun cardShown(request: CardRequest) {
        cardEvent(
            appId = request.appId,
            type = "card_shown",
            localState = null,
            card = request.card,
        )
    }

    fun signInRequired(appId: String) = event(appId, "signin_required", null, null)

    private fun refreshHz(ctx: Context): Double? = try {
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        dm?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate?.toDouble()
    } catch (_: Throwable) {
        null
    }

    private fun ramMb(ctx: Context): Long {
        val mi = ActivityManager.MemoryInfo()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.getMemoryInfo(mi)
        // Converts bytes to MiB, so 8589934592 gives 8192. Without the service, totalMem stays 0.
        return mi.totalMem / (1024L * 1024L)
    }

    private fun gpuName(ctx: Context): String = try {
        GPUInformation.getRenderer(ctx) ?: ""
    } catch (_: Throwable) {
        ""
    }

    private fun fpsLimit(container: Container): Int {
        // A missing or unparsable flag counts as enabled. Disabled yields 0, and a missing target
        // yields 60.
        val enabled = parseBooleanExtra(container.getExtra("fpsLimiterEnabled")) ?: true
        if (!enabled) return 0
        return parsePositiveFpsLimit(container.getExtra("fpsLimiterTarget")) ?: 60
    }

    private fun userFpsLimit(container: Container, ladder: ProfileLadder?): Int =
        OptimizeTarget.userFpsCap(
            ladder = ladder,
            currentContainerCap = fpsLimit(container),
            defaultContainerCap = 60,
        )
}
