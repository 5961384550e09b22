package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.utils.AppExitRecorder
import com.caltania.container.Container
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

object OptimizeController {
    /**
     * SupervisorJob keeps one failing background job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Background jobs in flight, keyed by store directory. */
    private val inflight = ConcurrentHashMap<String, Job>()

    /**
     * Marks the ladder done when the target is already met at the baseline.
     * Returns the updated state, or null when the target is not met.
     */
    private fun doneAtBaseline(
        directory: String,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        baseline: Metrics?,
        hz: Double?,
        startupTarget: Int,
        firstLaunch: Boolean,
    ): OptimizeLocalState? {
        val ladder = state.ladder(profile)
        // Null tells the caller the target is not yet met.
        if (!OptimizeTarget.metAtBaseline(profile, ladder, baseline, hz, startupTarget, state.cardAction)) return null
        Timber.tag("Optimize").i("Optimize: ${profile.wireId} target already met at the baseline (${baseline?.steadyFps} fps); not asking")
        var after = state.withLadder(profile, ladder.copy(state = LadderState.DONE))
        // The card is shown only on the first launch.
        if (firstLaunch) after = after.copy(card = OptimizeCard("done", System.currentTimeMillis(), gameName(directory), profile, metrics = baseline))
        event(directory, "done", after, profile, baseline?.cls, if (firstLaunch) "done" else null)
        return after
    }

    /** Runs background work for a store, tracked per directory until it completes. */
    private fun track(store: OptimizeStore, what: String, block: suspend () -> Unit) {
        val key = store.dir.absolutePath
        // Started lazily so the job is in the map before it can run; an eager job that finished at
        // once would fire its completion handler before registration and leave a stale entry.
        val job = scope.launch(start = CoroutineStart.LAZY) { trackJob(what, block) }
        // A later job for the same directory replaces this entry; the earlier job keeps running
        // untracked.
        inflight[key] = job
        // Removes the entry only while it still maps to this job, so a newer job registered for
        // the same directory stays tracked.
        job.invokeOnCompletion { inflight.remove(key, job) }
        job.start()
    }

    // ---- pre-launch --------------------------------------------------------

    suspend fun beforeLaunch(
        context: Context,
        displayName: String,
        container: Container,
        onProgress: (Float, String) -> Unit,
    ): Any? = withContext(Dispatchers.IO) { beforeLaunchBlock(container, context, displayName, onProgress) }

    /**
     * The newest run recorded since the trial started for the rung under test,
     * or null when there is none.
     */
    private fun trialRun(container: Container, trialStartedAt: Long, rungId: String): Metrics? {
        val files = File(container.rootDir, ".jalmetra/runs").listFiles { f ->
            f.name.endsWith(".json")
        } ?: return null
        return files
            .filter { file -> (file.name.removeSuffix(".json").toLongOrNull() ?: 0L) >= trialStartedAt }
            .sortedByDescending { file -> file.name.removeSuffix(".json").toLongOrNull() ?: 0L }
            .firstNotNullOfOrNull { file ->
                val run = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@firstNotNullOfOrNull null
                val template = run.optJSONObject("optimize_state")?.optStringOrNull("template_id")
                // A run recorded under another rung is never used as this rung's verdict.
                if (template != rungId) return@firstNotNullOfOrNull null
                Metrics.fromRun(run)
            }
    }

    /**
     * Takes a pending rung flagged for revert off: its levers are reverted and
     * its rung directory dropped. Returns the state unchanged when nothing is
     * flagged, or null when reverting failed, so the next launch tries again.
     */
    internal suspend fun takeOffFlagged(
        context: Context,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        template: OptimizeProfile,
        reason: String,
    ): OptimizeLocalState? {
        val ladder = state.ladder(template)
        // Only a pending rung with a revert reason is taken off; a rung still on trial is left
        // alone.
        val flagged = ladder.pending?.takeIf { it.revert != null } ?: return state
        val reverted = OptimizeReverter.revertLevers(context, container, flagged.levers)
        if (!reverted) {
            Timber.tag("Optimize").w("Taking ${flagged.rung.rungId} off failed; trying again next launch")
            // Null, unlike the unchanged state, tells the caller the rung is still pending and
            // flagged.
            return null
        }
        // The rung directory is dropped only after its levers were reverted.
        store.dropRungDir(template, flagged.rung.rungId)
        Timber.tag("Optimize").i("Optimize: reverted ${flagged.rung.rungId} v${flagged.rung.version} (${flagged.revert}) $reason")
        // The flagged rung's baseline, when present, becomes the baseline for the next rung.
        return state.withLadder(template, ladder.copy(pending = null, baselineOverride = flagged.baseline ?: ladder.baselineOverride))
    }

    /**
     * Judges a trial session that ended without a verdict, from its own run if
     * one was recorded, otherwise from the newest hard exit of the app.
     */
    internal fun judgeLostSession(
        context: Context,
        directory: String,
        container: Container,
        state: OptimizeLocalState,
        template: OptimizeProfile,
    ): OptimizeLocalState {
        val ladder = state.ladder(template)
        // A rung already flagged for revert is not judged again, and a trial with no start time is
        // left as is.
        val pending = ladder.pending?.takeIf { it.revert == null } ?: return state
        val trialStartedAt = pending.trialStartedAt ?: return state
        val metrics = trialRun(container, trialStartedAt, pending.rung.rungId)
        // The app's exit record is read only when the trial left no run of its own.
        val hardExit = if (metrics == null) {
            // Reading the exit record must not break judging.
            runCatching { AppExitRecorder.newestHardExit(context, trialStartedAt)?.optStringOrNull("reason") }.getOrNull()
        } else {
            null
        }
        return when (val lost = OptimizeJudge.lostSession(pending.noWindowStarts, metrics, hardExit)) {
            is OptimizeJudge.Lost.Crash -> {
                Timber.tag("Optimize").w("Optimize: the trial session of ${pending.rung.rungId} was never judged (${lost.after.exitReason}, app exit ${hardExit ?: "none"}); treating it as a crash")
                // Start counters are cleared so the crash verdict does not carry them over.
                val rung = pending.copy(reason = null, noWindowStarts = 0, failedStarts = 0)
                finish(
                    directory,
                    state,
                    template,
                    ladder.copy(pending = rung),
                    rung,
                    "crash",
                    lost.reason,
                    lost.after,
                    refreshHz(context),
                    userFpsLimit(container, ladder),
                    fpsLimit(container),
                )
            }
            is OptimizeJudge.Lost.Again -> {
                Timber.tag("Optimize").i("Optimize: the trial session of ${pending.rung.rungId} was never judged (app exit ${hardExit ?: "none"}); it stays on trial (${lost.failedStarts} launches in a row without gameplay)")
                state.withLadder(template, ladder.copy(pending = pending.copy(reason = null, noWindowStarts = 0, failedStarts = lost.failedStarts)))
            }
        }
    }

    /** Records that a trial session started. */
    suspend fun trialStarted(container: Container) {
        withContext(Dispatchers.IO) { trialStartedBlock(container) }
    }

    /** Reverts the trial after a crashed launch. */
    suspend fun revertCrashed(context: Context, container: Container) {
        withContext(Dispatchers.IO) { revertCrashedBlock(container, context) }
    }

    /**
     * Re-applies kept engine-file and registry levers whose keys the game reset.
     * Returns the updated ladder and the outcome events of rungs marked unstable.
     */
    internal fun reverifyKept(
        directory: String,
        container: Container,
        template: OptimizeProfile,
        ladder: ProfileLadder,
    ): Pair<ProfileLadder, List<JSONObject>> {
        val events = mutableListOf<JSONObject>()
        // Keys shadowed by the pending rung or later kept rungs, one set per kept rung.
        val shadowed = OptimizeDrift.shadowedKeys(ladder.kept, ladder.pending?.takeIf { it.revert == null })
        // The index lines each kept rung up with its own set of shadowed keys.
        val kept = ladder.kept.mapIndexed { index, entry ->
            if (!entry.applied) return@mapIndexed entry
            // Only rungs with engine-file or registry levers are re-checked.
            if (!entry.levers.any { it.optString("type") == "engine_file" || it.optString("type") == "registry" }) return@mapIndexed entry
            val rung = Rung.parse(entry.rung)
            var resets = 0
            var propertyWrote = false
            val levers = entry.levers.map { record ->
                val lever = rung?.levers?.getOrNull(record.optInt("index", -1))
                val result = try {
                    OptimizeApplier.reverify(container, record, lever, shadowed[index])
                } catch (e: Exception) {
                    Timber.tag("Optimize").w(e, "Optimize: re-checking ${entry.rungId} lever ${record.optInt("index", -1)} failed")
                    null
                }
                // A failed or empty re-check keeps the record and adds nothing to the reset count.
                if (result == null) return@map record
                resets += result.reset
                // Only a reset on a read-only file counts toward marking the rung unstable.
                if (result.reset > 0 && result.readOnly) propertyWrote = true
                result.record
            }
            // Nothing was reset this launch, so the streak starts over.
            if (resets == 0) return@mapIndexed if (entry.resetCount != 0) entry.copy(resetCount = 0) else entry
            Timber.tag("Optimize").i("Optimize: re-applied ${entry.rungId} v${entry.version}: $resets keys were reset by the game")
            val updated = entry.copy(levers = levers, resetCount = entry.resetCount + 1)
            // Resets that keep coming back despite a read-only file mark the rung unstable.
            if (propertyWrote && updated.resetCount >= 3 && !entry.unstable) {
                Timber.tag("Optimize").w("Optimize: ${entry.rungId} v${entry.version} reset on ${updated.resetCount} launches in a row despite a read-only file")
                val unstable = updated.copy(unstable = true)
                events += outcomeBody(
                    directory,
                    template,
                    entry.rungId,
                    entry.version,
                    entry.baseline,
                    null,
                    "did_not_take",
                    entry.levers.size,
                    emptyList(),
                )
                unstable
            } else {
                updated
            }
        }
        // The events go back to the caller instead of being sent here.
        return ladder.copy(kept = kept) to events
    }

    /** Keeps a next-rung answer that arrived late, as tracked background work. */
    internal fun keepLateAnswer(
        directory: String,
        store: OptimizeStore,
        answer: Deferred<*>,
        template: OptimizeProfile,
        prefetch: PrefetchKey,
        levers: List<*>,
        justification: String?,
        underdetermined: Boolean,
    ) = track(store, "keeping a late next-rung answer") {
        keepLateAnswerBlock(directory, store, answer, template, prefetch, levers, justification, underdetermined)
    }

    /** The card to show for the exiting session, or null. */
    fun cardBeforeJudging(container: Container, props: Map<String, Any?>): String? =
        try {
            val state = OptimizeStore(container.rootDir).read()
            OptimizeCards.cardBeforeJudging(state, Metrics.fromRun(JSONObject(props)), System.currentTimeMillis())
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "Reading the card state at exit failed")
            null
        }

    /** How many windows of the trial run were left out of the comparison with the baseline. */
    private fun windowsExcluded(context: Context?, container: Container, props: Map<String, Any?>): Int? {
        val state = OptimizeStore(container.rootDir).read()
        val active = state.active ?: return null
        val pending = active.pending?.takeIf { it.revert == null } ?: return null
        val runState = props["optimize_state"] as? Map<*, *>
        // A run of another rung says nothing about this trial.
        if (runState?.get("template_id") as? String != pending.rung.rungId) return null
        val baseline = pending.baseline ?: return null
        val limit = if (pending.rung.isFpsCap) userFpsLimit(container, active) else fpsLimit(container)
        // Without a context there is no refresh rate for the target.
        val target = OptimizeTarget.fpsTarget(context?.let { refreshHz(it) }, limit)
        return OptimizeJudge.comparableWindows(baseline, Metrics.fromRun(JSONObject(props)), target)?.excluded?.size
    }

    fun exitProperties(context: Context?, container: Container, props: Map<String, Any?>): Map<String, Any?> {
        val withCard = OptimizeCards.withCard(props, cardBeforeJudging(container, props))
        // A failure here only leaves the field null; the exit properties are still returned.
        val excluded = try {
            windowsExcluded(context, container, props)
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "Counting excluded windows at exit failed")
            null
        }
        return OptimizeCards.withVerdictField(withCard, "windows_excluded", excluded)
    }

    suspend fun afterExit(
        context: Context,
        displayName: String,
        container: Container,
        props: Map<String, Any?>,
    ): Any? = withContext(Dispatchers.IO) { afterExitBlock(container, props, context, displayName) }
}
