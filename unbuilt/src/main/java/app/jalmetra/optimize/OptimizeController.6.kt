package app.jalmetra.optimize

import android.content.Context
import android.os.Build
import app.jalmetra.PrefManager
import app.jalmetra.billing.Membership
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.powercontrol.metrics.CpuClusterLayout
import app.jalmetra.ui.screen.support.SupportGameFiles
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.HardwareUtils
import app.jalmetra.utils.SessionSeries
import com.caltania.container.Container
import com.caltania.core.KeyValueSet
import com.caltania.core.envvars.EnvVars
import org.json.JSONArray
import org.json.JSONObject

object OptimizeController {

    /**
     * The nextRung JSON payload: game, device, profile, verdict, metrics,
     * container settings and ladder history.
     */
    fun nextRungBody(
        context: Context,
        containerId: String,
        container: Container,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        ladder: ProfileLadder,
        metrics: Metrics?,
        dryRun: Boolean,
        series: SessionSeries?,
    ): JSONObject {
        val data = ContainerUtils.toContainerData(container)
        // Any failure resolving the install root leaves it null, and the engine hint and build
        // lookup then work without it.
        val installRoot = try {
            SupportGameFiles.installRoot(context, containerId)
        } catch (e: Throwable) {
            null
        }
        val hint = engineHint(installRoot)
        val body = JSONObject()
        body.put("schema", 1)
        body.put("app_version_code", 30)
        if (dryRun) body.put("dry_run", true)

        val game = gameJson(containerId)
        try {
            OptimizeIdentity.putStoreIds(
                game,
                ContainerUtils.extractGameSourceFromContainerId(containerId),
                ContainerUtils.extractGameIdFromContainerId(containerId),
            )
        } catch (e: Throwable) {
            // store ids are best-effort
        }
        // A missing build is sent as an explicit null, while a missing engine hint leaves the
        // engine keys out entirely.
        game.put("build", gameBuild(containerId, installRoot) ?: JSONObject.NULL)
        game.put("exe", container.getExecutablePath() ?: "")
        // A null anticheat result is sent as an empty array, not null.
        game.put("anticheat", JSONArray(OptimizeFiles.anticheat(container) ?: emptyList<String>()))
        hint?.engine?.let { game.put("engine", it) }
        hint?.meta?.let { meta ->
            game.put("engine_meta", JSONObject().apply {
                meta.company?.let { put("company", it) }
                meta.product?.let { put("product", it) }
                meta.project?.let { put("project", it) }
            })
        }
        body.put("game", game)

        val device = JSONObject().apply {
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("soc_model", HardwareUtils.getSOCName() ?: JSONObject.NULL)
            put("gpu_name", gpuName(context))
            put("ram_mb", ramMb(context))
            put("android_sdk", Build.VERSION.SDK_INT)
            put("proc_stat_real", metrics?.procStatReal ?: false)
            put("thermal_reporting", metrics?.thermalReporting ?: false)
            // Fallback order is the measured rate, then a live query, then null.
            put("refresh_hz", metrics?.refreshHz ?: refreshHz(context) ?: JSONObject.NULL)
            put("device_id_hash", deviceIdHash())
            // probe failure = field absent
            val clusters = try {
                CpuClusterLayout.device()
            } catch (e: Throwable) {
                null
            }
            clusters?.let { list ->
                put("cpu_clusters", JSONArray().also { arr -> list.forEach { cluster ->
                    arr.put(JSONObject().put("cores", JSONArray(cluster.cores)).put("kind", cluster.kind))
                } })
            }
            // probe failure = field absent
            val powerControl = try {
                PowerManager.powerControlCapability(container.rootDir)
            } catch (e: Throwable) {
                null
            }
            powerControl?.let { put("power_control", it) }
        }
        body.put("device", device)

        body.put("profile", profile.wireId)
        // Dry runs never report a card action, so the server sees null there.
        body.put("card_action", state.cardAction.takeIf { !dryRun } ?: JSONObject.NULL)
        body.put("verdict", metrics?.toVerdictJson()?.also { verdict ->
            state.gpuWorkScaling?.let { verdict.put("gpu_work_scaling", it.toDouble()) }
        } ?: JSONObject.NULL)
        body.put("metrics", metricsBlock(metrics, state, container, context, series))

        val containerJson = JSONObject()
        containerJson.put("display_server", data.displayServer)
        containerJson.put("dxwrapper", data.dxwrapper)
        containerJson.put("executable_path", data.executablePath)
        containerJson.put("screen_size", container.screenSize)
        containerJson.put("fps_limit", fpsLimit(container))
        containerJson.put("emulator", data.emulator)
        containerJson.put("fex_preset", data.fexcorePreset)
        containerJson.put("env_vars", JSONObject().also { o ->
            val envVars = EnvVars(data.envVars)
            // JSONObject.put replaces, so a repeated key keeps its last value. The same applies to
            // the wrapper config below.
            for (key in envVars) o.put(key, envVars.get(key))
        })
        containerJson.put("dxwrapper_config", JSONObject().also { o ->
            for (entry in KeyValueSet(data.dxwrapperConfig)) o.put(entry[0], entry[1])
        })
        // Sent raw, as ContainerData parsed it.
        containerJson.put("graphics_driver_config", data.graphicsDriverConfig)
        body.put("container", containerJson)

        body.put("ladder", JSONObject().also { o ->
            o.put("state", ladder.state.wireId)
            o.put("kept", JSONArray().also { ids -> ladder.kept.forEach {
                ids.put(JSONObject().put("rung_id", it.rungId).put("version", it.version))
            } })
            o.put("tried", JSONArray().also { arr -> ladder.tried.forEach { arr.put(it.toJson()) } })
            // Skipped rungs are computed against the current time and the key is left out when
            // there are none.
            val skipped = OptimizeCards.requestSkipped(state, ladder, System.currentTimeMillis())
            if (skipped.isNotEmpty()) {
                o.put("skipped", JSONArray().also { arr -> skipped.forEach { arr.put(it.toJson()) } })
            }
            // The key is only present when a cap is preferred.
            if (state.capPreferred) o.put("prefer", "cap")
        })
        return body
    }

    /**
     * The metrics section of a report body. The per-second [series] rides
     * along only when it was taken at this reading's own gameplay clock.
     */
    private fun metricsBlock(
        metrics: Metrics?,
        state: OptimizeLocalState,
        container: Container,
        context: Context,
        series: SessionSeries?,
    ): Any {
        if (metrics == null) return JSONObject.NULL
        val block = metrics.toReportJson()
        block.put("refresh_hz", metrics.refreshHz ?: refreshHz(context) ?: JSONObject.NULL)
        // This is the container's current cap, not a measured value.
        block.put("cap", fpsLimit(container))
        block.put("gameplay_s", metrics.gameplaySec)
        state.gpuWorkScaling?.let { block.put("gpu_work_scaling", it.toDouble()) }
        // A series from a different gameplay clock is dropped rather than sent with mismatched
        // timing; the rest of the block still goes out.
        if (series != null && series.gameplaySec == metrics.gameplaySec) {
            series.putInto(block)
        }
        return block
    }

    /** The device block without the metrics-derived fields. */
    private fun deviceJson(context: Context): JSONObject = JSONObject().apply {
        put("model", Build.MODEL)
        put("soc_model", HardwareUtils.getSOCName() ?: JSONObject.NULL)
        put("gpu_name", gpuName(context))
        put("device_id_hash", deviceIdHash())
    }

    /** Appends a report to the outcome queue, keeping the newest 50. */
    internal fun queued(state: OptimizeLocalState, json: JSONObject): OptimizeLocalState =
        state.copy(
            outcomeQueue = (state.outcomeQueue + json).takeLast(50),
        )

    /** Records a tried rung in the ladder, keeping the newest 200. */
    private fun triedWith(
        ladder: ProfileLadder,
        rungId: String,
        version: String,
        outcome: String,
        reason: String? = null,
    ): ProfileLadder = ladder.copy(
        tried = (ladder.tried + TriedRung(rungId, version, outcome, reason))
            .takeLast(200),
    )

    /**
     * Undoes [rungId]: the in-flight trial if it is that rung, otherwise the
     * newest kept rung with that id. Returns the new state and whether the
     * undo went through; the state is returned unchanged when there is
     * nothing to undo or the revert fails.
     */
    internal suspend fun undoStep(
        context: Context,
        containerId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        rungId: String,
    ): Pair<OptimizeLocalState, Boolean> {
        // With no active profile there is nothing to undo, so this counts as success (true) with
        // the state unchanged.
        val profile = state.activeProfile ?: return state to true
        val ladder = state.ladder(profile)
        val pending = ladder.pending
        val undone = OptimizeLadders.undoneOnTrial(ladder, rungId)
        // The in-flight trial is the rung being undone: revert its levers.
        if (pending != null && undone != null) {
            val reverted = OptimizeReverter.revertLevers(context, container, pending.levers)
            // On a failed revert nothing else changes: the rung directory stays and no report is
            // queued, so the undo can be tried again.
            if (!reverted) return state to false
            store.dropRungDir(profile, pending.rung.rungId)
            return queued(
                state,
                undoReport(containerId, profile, pending.rung.rungId, pending.rung.version,
                    pending.baseline, pending.levers.size),
            ).withLadder(profile, undone) to true
        }
        // Otherwise undo the newest kept rung with this id.
        val rung = ladder.kept.findLast { it.rungId == rungId } ?: return state to true
        // A kept rung that was never applied has no levers in effect. It skips the revert but is
        // still dropped and marked undone.
        if (rung.applied) {
            val reverted = OptimizeReverter.revertLevers(context, container, rung.levers)
            if (!reverted) return state to false
        }
        store.dropRungDir(profile, rung.rungId)
        // Removes a single entry equal to the found rung, not every rung with this id.
        val keptLeft = ladder.kept - rung
        // Every tried entry with the same id and version is marked, not only the newest.
        val triedUndone = ladder.tried.map {
            if (it.rungId == rung.rungId && it.version == rung.version)
                it.copy(outcome = "undo") else it
        }
        // Undoing a kept rung puts the ladder back into trying, clears the streak and moves the
        // preference check back to when the rung began.
        val next = ladder.copy(
            state = LadderState.TRYING,
            kept = keptLeft,
            tried = triedUndone,
            streak = 0,
            preferenceCheckedAt = rung.before,
        )
        return queued(
            state,
            undoReport(containerId, profile, rung.rungId, rung.version, rung.baseline, rung.levers.size),
        ).withLadder(profile, next) to true
    }

    /** An undo row for the outcome queue. */
    private fun undoReport(
        containerId: String,
        profile: OptimizeProfile,
        rungId: String,
        version: String,
        metrics: Metrics?,
        leverCount: Int,
    ): JSONObject = outcomeBody(
        containerId, profile, rungId, version, metrics,
        null, "undo", leverCount, emptyList(),
    )

    /** The prefetch key of a container: executable, wrapper and fps cap. */
    internal fun prefetchKey(container: Container): PrefetchKey {
        val data = ContainerUtils.toContainerData(container)
        // A change to any of these three gives a different key.
        return PrefetchKey(data.executablePath, data.dxwrapper, fpsLimit(container))
    }

    /** Whether a card would be shown now; the gates live in [OptimizeLadders.wouldAsk]. */
    internal fun wouldAsk(state: OptimizeLocalState, ladder: ProfileLadder, nowMillis: Long) =
        OptimizeLadders.wouldAsk(
            state, ladder, Membership.isMember(), nowMillis,
            accountChangedAt = accountChangedAt,
        )

}
