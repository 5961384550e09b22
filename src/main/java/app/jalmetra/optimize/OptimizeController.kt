/*
 * Coordinates per-game Optimize state for a container. It switches profiles by reverting and
 * reapplying rung levers, judges trial sessions into outcome reports, queues those reports and
 * flushes them to the server, stores background next-rung answers, and publishes card requests.
 * Every read-modify-write of an OptimizeStore runs under the shared mutex, while network waits
 * happen outside it: flush posts first and re-reads the store afterwards, and offerFirst awaits
 * the answer before locking. The entitlement and rules-version caches have their own monitor locks
 * and are loaded lazily from preferences. The cardRequest and revision flows tell the UI when a
 * card appears or changes.
 */
package app.jalmetra.optimize

import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.billing.Membership
import app.jalmetra.data.GameSource
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.powercontrol.metrics.CpuClusterLayout
import app.jalmetra.service.SteamService
import app.jalmetra.ui.component.parseBooleanExtra
import app.jalmetra.ui.component.parsePositiveFpsLimit
import app.jalmetra.ui.screen.support.SupportGameFiles
import app.jalmetra.utils.AppExitRecorder
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.HardwareUtils
import app.jalmetra.utils.OptimizeState
import app.jalmetra.utils.SessionSeries
import com.caltania.container.Container
import com.caltania.core.GPUInformation
import com.caltania.core.KeyValueSet
import com.caltania.core.envvars.EnvVars
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Owns the optimization transitions: profiles, restore, and the card
 * answers.
 */
object OptimizeController {

    /**
     * Serialises store read-modify-write sequences in flush, offerFirst and storePrefetch. It is a
     * coroutine Mutex and not reentrant, so code holding it must not call another function here
     * that takes it again.
     */
    val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed background job, such as an event record, a flush or a card
     * answer, from cancelling its siblings. The IO dispatcher suits the file and network work
     * these jobs do.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 진행 중인 카드 생성 작업을 키별로 모아 둔다. */
    val inflight = ConcurrentHashMap<String, Job>()

    /** 게임 상세가 띄운 카드 요청. */
    val cardRequest = MutableStateFlow<CardRequest?>(null)

    /** 카드 갱신 신호. */
    val revision = MutableStateFlow(0)

    /**
     * storePrefetch checks a ladder's previous lastStatus against these statuses. It opens the
     * one-off no-rule card only when the ladder was not already in one of these nothing-to-try
     * states.
     */
    val NOTHING_STATUSES = setOf("no_rule", "not_settings", "exhausted")

    /**
     * Builds one outcome report. The before and after blocks become JSON null when their metrics
     * are missing. The apply block reports "ok" only when failedLevers is empty. finish,
     * undoReport and reverifyKept build rows through this function, queued() appends them to the
     * store's outcome queue, and flush later sends them.
     */
    internal fun outcomeBody(
        appId: String,
        profile: OptimizeProfile,
        rungId: String,
        version: String,
        before: Metrics?,
        after: Metrics?,
        verdict: String,
        levers: Int,
        failedLevers: List<String>,
        crash: Metrics? = null,
        appliedOps: Int? = null,
        skippedOps: Int? = null,
        missingFiles: Int? = null,
        apply: JSONObject? = null,
        judgeReason: String? = null,
        excludedWindows: List<Int> = emptyList(),
        gpuWorkScaling: Double? = null,
        frameLimit: Int? = null,
        userFpsCap: Int? = null,
    ) = JSONObject().apply {
        put("schema", 1)
        put("app_version_code", 30)
        // flush matches server acknowledgements to queue entries by this random id, so each report
        // needs its own id to be removed from the queue exactly once.
        put("outcome_id", UUID.randomUUID().toString())
        put("rung_id", rungId)
        put("version", version)
        put("profile", profile.wireId)
        put("game", gameJson(appId))
        put(
            "before",
            before?.toReportJson() ?: JSONObject.NULL,
        )
        // excluded_windows rides inside the after block, so it is dropped whenever after is null,
        // even if windows were excluded.
        put(
            "after",
            after?.toReportJson()?.also {
                if (excludedWindows.isNotEmpty()) it.put("excluded_windows", JSONArray(excludedWindows))
            } ?: JSONObject.NULL,
        )
        put("result", verdict)
        judgeReason?.let { put("judge_reason", it) }
        gpuWorkScaling?.let { put("gpu_work_scaling", it) }
        // The frame limit and the user's fps cap are written by OptimizeServer.putLimits rather
        // than here. Either may be null.
        OptimizeServer.putLimits(this, frameLimit, userFpsCap)
        put(
            "apply",
            JSONObject().apply {
                // The extra apply meta is copied after these keys, and JSONObject.put overwrites,
                // so a meta key such as "result" or "levers_ok" replaces the value set here.
                put("result", if (failedLevers.isEmpty()) "ok" else "failed")
                put("levers_ok", levers)
                put("levers_failed", JSONArray(failedLevers))
                appliedOps?.let { put("applied_ops", it) }
                skippedOps?.let { put("skipped_ops", it) }
                // 없는 파일 수는 0보다 클 때만 싣는다.
                missingFiles?.takeIf { it > 0 }?.let { put("missing_files", it) }
                // 추가 apply 메타의 키와 값을 그대로 싣는다.
                apply?.let { meta -> meta.keys().forEach { put(it, meta.get(it)) } }
            },
        )
        // 크래시 요약: 종료 사유와 플레이 시간, 있으면 크래시 종류·코드·해시.
        put(
            "crash",
            crash?.let {
                // The crash block always has exit_reason, set to JSON null when unknown, and
                // gameplay_s. Kind, code and hash appear only when the metrics carry them.
                JSONObject()
                    .put("exit_reason", it.exitReason ?: JSONObject.NULL)
                    .put("gameplay_s", it.gameplaySec)
                    .apply {
                        it.crashKind?.let { kind -> put("crash_kind", kind) }
                        it.crashCode?.let { code -> put("crash_code", code) }
                        it.crashHash?.let { hash -> put("crash_hash", hash) }
                    }
            } ?: JSONObject.NULL,
        )
    }

    /** 엔타이틀먼트 캐시는 이 락 아래에서만 읽고 쓴다. */
    private val entitlementLock = Any()
    /**
     * The app-wide copy of the last entitlement any server answer carried. Read and written only
     * under entitlementLock, after loadEntitlementLocked has run.
     */
    private var lastEntitlementCache: Entitlement? = null
    /**
     * Wall-clock milliseconds when lastEntitlementCache was stored. It is 0 when nothing is stored
     * or the preference could not be read.
     */
    private var lastEntitlementAtCache = 0L
    /**
     * Wall-clock milliseconds of the last account or plan change. wouldAsk and orAppWide compare
     * against it.
     */
    private var accountChangedAtCache = 0L
    /**
     * Set once the three preference values have been read, whether or not the reads succeeded.
     * Failed reads are therefore not retried within the process.
     */
    private var lastEntitlementLoaded = false

    /**
     * Guards the rules-version cache, separately from the entitlement lock, so the two caches
     * never wait on each other.
     */
    private val rulesVersionLock = Any()
    private var appRulesVersionCache: String? = null
    /**
     * Same lazy-load pattern as the entitlement cache: a null cache with this flag set means
     * "read, nothing stored".
     */
    private var appRulesVersionLoaded = false

    // 프리퍼런스에서 한 번만 읽어 캐시한다. 읽기에 실패하면 null 또는 0으로 둔다.
    private fun loadEntitlementLocked() {
        // The caller must hold entitlementLock. Every accessor calls this first so the in-memory
        // values start from preferences before anything reads or overwrites them.
        if (lastEntitlementLoaded) return
        // An empty stored string, a malformed JSON string or a failing fromJson all leave the
        // cache null instead of throwing.
        lastEntitlementCache = runCatching {
            PrefManager.optimizeLastEntitlementJson.takeIf { it.isNotEmpty() }
                ?.let { Entitlement.fromJson(JSONObject(it)) }
        }.getOrNull()
        lastEntitlementAtCache = runCatching { PrefManager.optimizeLastEntitlementAt }.getOrDefault(0L)
        accountChangedAtCache = runCatching { PrefManager.optimizeAccountChangedAt }.getOrDefault(0L)
        lastEntitlementLoaded = true
    }

    /**
     * Reads under the lock, so a concurrent rememberEntitlement is seen either wholly or not at
     * all.
     */
    val lastEntitlement: Entitlement ?
        get() = synchronized(entitlementLock) { loadEntitlementLocked(); lastEntitlementCache }

    /**
     * Loaded lazily like the entitlement. wouldAsk passes this into OptimizeLadders.wouldAsk on
     * every check.
     */
    val accountChangedAt: Long
        get() = synchronized(entitlementLock) { loadEntitlementLocked(); accountChangedAtCache }

    /** 슬롯의 엔타이틀먼트와 앱 전역 캐시 중 보여줄 쪽을 고른다. */
    fun shownEntitlement(state: OptimizeLocalState?): Entitlement? = synchronized(entitlementLock) {
        // Passes the slot's own entitlement and check time, plus the app-wide cache, its time and
        // the account change time, to orAppWide, which picks the one to show. A null state counts
        // as a slot checked at time 0.
        loadEntitlementLocked()
        orAppWide(
            state?.entitlement,
            state?.entitlementCheckedAt ?: 0L,
            lastEntitlementCache,
            lastEntitlementAtCache,
            accountChangedAtCache,
        )
    }

    /** Detected engine hints, keyed by install root path. */
    private val engineHints = ConcurrentHashMap<String, Hint>()

    /**
     * Stores the refreshed plan. A change away from a previously known plan counts as an
     * account change.
     */
    fun onPlanRefreshed(plan: String) {
        // A failed read counts as no previous plan.
        val previous = runCatching { PrefManager.optimizeLastPlan }.getOrDefault("")
        // Repeating the same plan does nothing, not even a preference write.
        if (previous == plan) return
        runCatching { PrefManager.optimizeLastPlan = plan }
        // Only a change from a known plan counts as an account change. For example, "" to "pro" is
        // just stored, while "pro" to "free" is stored and marked as a change that keeps the
        // cached entitlement.
        if (previous.isNotEmpty()) {
            markAccountChanged(false)
        }
    }

    /** Records the account change time, optionally dropping the cached entitlement too. */
    private fun markAccountChanged(clearEntitlement: Boolean) {
        // The time is taken once so memory and preferences hold the same value. Memory is updated
        // under the lock, and the slower preference writes happen after the lock is released.
        val now = System.currentTimeMillis()
        synchronized(entitlementLock) {
            loadEntitlementLocked()
            accountChangedAtCache = now
            if (clearEntitlement) {
                lastEntitlementCache = null
                lastEntitlementAtCache = 0L
            }
        }
        runCatching {
            PrefManager.optimizeAccountChangedAt = now
            if (clearEntitlement) {
                PrefManager.optimizeLastEntitlementJson = ""
                PrefManager.optimizeLastEntitlementAt = 0L
            }
        }.onFailure { Timber.tag("Optimize").w(it, "Saving the account change failed") }
        // Bumping revision tells card observers to re-read entitlements now that the account
        // change time moved.
        revision.value = revision.value + 1
    }

    /** The last rules version seen, loaded once from preferences; null when none is stored. */
    internal fun appRulesVersion(): String? = synchronized(rulesVersionLock) {
        // The first call reads the preference once. An empty stored value becomes null.
        if (!appRulesVersionLoaded) {
            appRulesVersionCache = runCatching {
                PrefManager.optimizeLastRulesVersion.ifEmpty { null }
            }.getOrNull()
            appRulesVersionLoaded = true
        }
        appRulesVersionCache
    }

    /**
     * Null versions are ignored, so an answer without a rules version keeps the last known one.
     */
    internal fun rememberRulesVersion(version: String?) {
        if (version == null) return
        synchronized(rulesVersionLock) {
            // An unchanged version skips the preference write. The cache is updated under the lock
            // and persisted after it is released.
            if (appRulesVersionLoaded && appRulesVersionCache == version) return
            appRulesVersionCache = version
            appRulesVersionLoaded = true
        }
        runCatching { PrefManager.optimizeLastRulesVersion = version }
            .onFailure { Timber.tag("Optimize").w(it, "Saving the last rules version failed") }
    }

    /** Whether a game session's X environment is currently up. */
    fun isGameRunning(): Boolean = PluviaApp.xEnvironment != null

    /** Reset the in-memory telemetry. */
    fun resetTelemetry() {
        // Clears every OptimizeState field telemetry() sets, so a launch without Optimize reports
        // nothing stale.
        OptimizeState.enabled = false
        OptimizeState.goal = null
        OptimizeState.step = null
        OptimizeState.profileId = null
        OptimizeState.templateId = null
        OptimizeState.applyResult = null
    }

    /** Log that Optimize was active for the launch and which profile/rung it applied. */
    internal fun telemetry(
        profile: OptimizeProfile,
        rung: PendingRung?,
        applyResult: String?,
    ) {
        // goal and profileId both carry the profile's wire id.
        OptimizeState.enabled = true
        OptimizeState.goal = profile.wireId
        OptimizeState.profileId = profile.wireId
        // Step order of the applied template. A revert's rung is not a playable step.
        OptimizeState.step = rung?.takeIf { it.revert == null }?.rung?.order?.toString()
        // Same revert filter as step. A rung flagged for revert reports no template id.
        OptimizeState.templateId = rung?.takeIf { it.revert == null }?.rung?.rungId
        OptimizeState.applyResult = applyResult
    }

    /**
     * Filesystem roots of a game. The Steam account id is included only for Steam
     * containers.
     */
    fun roots(context: Context, appId: String, container: Container): PathRoots =
        PathRoots(
            runCatching { SupportGameFiles.installRoot(context, appId) }.getOrNull(),
            File(container.rootDir, ".wine"),
            SupportGameFiles.wineUserHome(File(container.rootDir, ".wine")),
            if (ContainerUtils.extractGameSourceFromContainerId(appId) ==
                GameSource.STEAM
            ) {
                // Only Steam containers carry the signed-in account id. A missing user or a
                // failing lookup yields null instead of an error.
                runCatching { SteamService.userSteamId?.accountID?.toLong() }.getOrNull()
            } else {
                // Non-Steam sources have no account root.
                null
            },
        )

    /** A container's baseline, derived from its own run history. */
    fun baselineRun(container: Container): Metrics? {
        // Reads the whole run history newest first and lets OptimizeJudge.baselineOf pick the
        // baseline from it. No runs means whatever baselineOf returns for an empty sequence.
        val runs = runsNewestFirst(container)
        return OptimizeJudge.baselineOf(runs)
    }

    /** Parsed run records of a container, newest first; unreadable files are skipped. */
    internal fun runsNewestFirst(container: Container): Sequence<JSONObject> {
        // A missing runs directory makes listFiles return null, which becomes an empty sequence.
        val files = File(container.rootDir, ".jalmetra/runs")
            .listFiles { f -> f.name.endsWith(".json") } ?: return emptySequence()
        // Files are ordered by name as strings, descending. The sequence is lazy, so each file is
        // read and parsed only when a consumer reaches it, and unparsable files are skipped.
        return files.sortedByDescending { f -> f.name }.asSequence()
            .mapNotNull { f -> runCatching { JSONObject(f.readText()) }.getOrNull() }
    }

    // ---- JSON builders ----------------------------------------------------

    private fun storeName(containerId: String): String = when (ContainerUtils.extractGameSourceFromContainerId(containerId)) {
        // The known sources map to fixed store names. Any other source falls back to its enum name
        // in lower case, using Locale.ROOT so the result does not depend on the device language.
        GameSource.STEAM -> "steam"
        GameSource.GOG -> "gog"
        GameSource.EPIC -> "epic"
        GameSource.AMAZON -> "amazon"
        GameSource.CUSTOM_GAME -> "custom"
        else -> ContainerUtils.extractGameSourceFromContainerId(containerId).name.lowercase(Locale.ROOT)
    }

    /**
     * When the game id cannot be extracted, the raw container id is reported as the app id.
     */
    private fun gameId(containerId: String): String = runCatching { ContainerUtils.extractGameIdFromContainerId(containerId).toString() }
        .getOrDefault(containerId)

    /**
     * Resolution failures report the name "Unknown", so a report body is never left without a
     * name.
     */
    internal fun gameName(containerId: String): String = runCatching { ContainerUtils.resolveGameName(containerId) }.getOrDefault("Unknown")

    /**
     * Null when the identity lookup throws; gameJson then leaves store_id out.
     */
    private fun storeId(containerId: String): String? = runCatching {
        OptimizeIdentity.storeId(
            source = ContainerUtils.extractGameSourceFromContainerId(containerId),
            appId = ContainerUtils.extractGameIdFromContainerId(containerId),
            containerAppId = containerId,
        )
    }.getOrNull()

    /**
     * Null on any failure; nextRungBody sends it as JSON null.
     */
    private fun gameBuild(containerId: String, root: File?): String? = runCatching {
        OptimizeIdentity.build(
            source = ContainerUtils.extractGameSourceFromContainerId(containerId),
            appId = ContainerUtils.extractGameIdFromContainerId(containerId),
            installDir = root,
        )
    }.getOrNull()

    /**
     * The game block shared by outcome reports and next-rung requests. nextRungBody adds build,
     * exe, anticheat and engine fields on top of it.
     */
    internal fun gameJson(containerId: String) = JSONObject().apply {
        put("store", storeName(containerId))
        storeId(containerId)?.let { put("store_id", it) }
        put("app_id", gameId(containerId))
        put("name", gameName(containerId))
    }

    /** Detected engine of a game install, cached per install path. */
    private fun engineHint(root: File?): Hint? {
        // A null install root yields no hint. Hints are cached by absolute path, and so is a
        // failed detection, whose engine is null, so detection runs at most once per path unless
        // two callers race. In that case both detect and the last write wins.
        if (root == null) return null
        engineHints[root.absolutePath]?.let { return it }
        val engine = runCatching { EngineHint.detect(root) }.getOrNull()
        // Unity installs get full meta. An Unreal project name is wrapped in a Meta whose only
        // field is the project. Other engines carry no meta.
        val meta: EngineHint.Meta? = when (engine) {
            "unity" -> runCatching { EngineHint.unityMeta(root) }.getOrNull()
            "unreal" -> runCatching { EngineHint.unrealProject(root) }.getOrNull()
                ?.let { EngineHint.Meta(null, null, it) }
            else -> null
        }
        // The hint is cached even when engine and meta are both null, so undetectable installs are
        // not scanned again.
        val hint = Hint(engine, meta)
        engineHints[root.absolutePath] = hint
        return hint
    }

    /**
     * The device block for events. It has the manufacturer but none of the gpu or metrics-derived
     * fields nextRungBody sends.
     */
    internal fun eventDevice() = JSONObject().apply {
        put("model", Build.MODEL)
        put("manufacturer", Build.MANUFACTURER)
        put("soc_model", HardwareUtils.SOCName ?: JSONObject.NULL)
        put("device_id_hash", deviceIdHash())
    }

    /** The optimize device id, hashed before it is sent. */
    private fun deviceIdHash(): String =
        OptimizeFiles.sha256(PrefManager.optimizeDeviceId.toByteArray(Charsets.UTF_8))

    /**
     * An engine name with its optional meta, cached per install path by engineHint.
     */
    private data class Hint(
        val engine: String?,
        val meta: EngineHint.Meta?,
    )

    /**
     * Sends the queued outcome reports to the server, applies the judgements that come back,
     * removes acknowledged entries from the stored queue and publishes a newly armed card.
     * Entries the server did not acknowledge stay queued.
     */
    suspend fun flush(
        context: Context,
        appId: String,
        store: OptimizeStore,
        graphicsDriverVersion: String?,
    ) {
        try {
            // Takes a snapshot of the queue under the lock, then posts without holding it, so slow
            // network calls never block other store updates.
            val pending = mutex.withLock { store.read().outcomeQueue }
            if (pending.isEmpty()) return

            // Built once per flush and stamped onto every report, replacing whatever device block
            // the stored entry had.
            val device = deviceJson(context)
            val acknowledged = mutableSetOf<String>()
            val judgements = ArrayList<Pair<JSONObject, ServerJudgement>>()
            var lastEntitlement: Entitlement? = null
            for (stored in pending) {
                // Each report is sent with the current device description.
                val outcome = JSONObject(stored.toString()).put("device", device)
                // The driver version is attached only to reports that lack a container block, so
                // an existing block is never replaced.
                if (graphicsDriverVersion != null && !outcome.has("container")) {
                    outcome.put("container", JSONObject().put("graphics_driver_config", graphicsDriverVersion))
                }
                // The first unacknowledged post stops the loop. That report and every later one
                // stay queued and are retried in order on the next flush.
                val ack = OptimizeApi.postOutcome(outcome) ?: break // unacknowledged reports stay queued
                // A report without an outcome_id is recorded as "", so it can never match a queue
                // entry and stays queued.
                acknowledged += stored.optString("outcome_id")
                // When several acknowledgements carry entitlements, the last one wins.
                ack.entitlement?.let { lastEntitlement = it }
                ack.judgement?.let { judgements += stored to it }
            }
            // Nothing acknowledged means nothing to remove, so the store is left untouched.
            if (acknowledged.isEmpty()) return
            rememberEntitlement(lastEntitlement)

            var requestCard: CardRequest? = null
            // The store is read again because reports may have been queued while the posts were in
            // flight. Only acknowledged ids are removed below, so those new reports survive.
            mutex.withLock {
                var state = store.read()
                // Kept to tell afterwards whether the judgements below armed a new card.
                val previousCard = state.card
                for ((sent, judgement) in judgements) {
                    // Judgements are skipped for reports with an unknown profile or the OFF
                    // profile, and for reports missing a rung id.
                    val profile = OptimizeProfile.fromWire(sent.optStringOrNull("profile")) ?: continue
                    if (profile == OptimizeProfile.OFF) continue
                    val ruleId = sent.optStringOrNull("rung_id") ?: continue
                    // Judgements on undone or untested outcomes are not applied locally.
                    when (sent.optString("result")) {
                        "undo", "did_not_take" -> continue
                    }
                    // Each judgement is folded into the state in queue order, and each sees the
                    // state left by the previous one.
                    state = OptimizeServer.applyJudgement(state, profile, ruleId, judgement, OptimizeServer.afterOf(sent))
                    val reason = judgement.reason ?: "no reason"
                    Timber.tag("Optimize")
                        .i("Optimize: server judged $ruleId ${judgement.result} ($reason), local ${sent.optString("result")}")
                }
                // Filtering the freshly read queue, rather than pending, keeps entries added
                // during the posts.
                val untilQueue = state.outcomeQueue.filterNot { it.optString("outcome_id") in acknowledged }
                // entitlementCheckedAt moves only when some acknowledgement carried an
                // entitlement.
                store.write(state.copy(
                    entitlement = lastEntitlement ?: state.entitlement,
                    entitlementCheckedAt = if (lastEntitlement != null) System.currentTimeMillis() else state.entitlementCheckedAt,
                    outcomeQueue = untilQueue,
                ))
                // If this flush (re)armed the card, publish it.
                if (state.card != null && state.card != previousCard) {
                    // A card counts as armed only when it is non-null and differs from the one
                    // before the judgements, so an unchanged card is not re-published.
                    requestCard = CardRequest(appId, state.card!!, lastEntitlement ?: shownEntitlement(state))
                }
            }
            // Flows are updated outside the lock so collectors never run while it is held.
            requestCard?.let {
                cardRequest.value = it
                revision.value = revision.value + 1
            }
            // A fresh entitlement updates an open request for this game. compareAndSet skips the
            // update if another request replaced it meanwhile. revision is bumped either way.
            lastEntitlement?.let { fresh ->
                val current = cardRequest.value
                if (current != null && current.appId == appId && current.entitlement != fresh) {
                    cardRequest.compareAndSet(current, current.copy(entitlement = fresh))
                }
                revision.value = revision.value + 1
            }
        } catch (ce: CancellationException) {
            // kotlinx cancellation is this same exception type on the JVM. Rethrowing it lets the
            // coroutine cancel instead of being logged as a failed flush.
            throw ce
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "Flushing outcome reports failed")
        }
    }

    /**
     * What the first launch proposes locally: the card, the request body and an optional local
     * block reason.
     */
    internal class FirstOffer(
        val card: OptimizeCard,
        val body: JSONObject,
        val localBlock: String?,
    )

    /**
     * The first-launch offer: wait briefly for the server verdict, then decide with
     * [OptimizeServer.firstDecision].
     */
    internal suspend fun offerFirst(
        appId: String,
        store: OptimizeStore,
        offer: FirstOffer,
    ): Pair<CardRequest?, String> {
        /**
         * Waits at most 8 seconds. A timeout or any result other than Answered counts as no
         * answer, and the offer is still decided from local data.
         */
        val response =
            withTimeoutOrNull(8_000L) { awaitFirstOffer(offer) }
                ?.let { (it as? NextRungResult.Answered)?.response }
        /**
         * The entitlement and rules version are remembered app-wide before the lock, since those
         * caches have their own locks.
         */
        if (response != null) {
            rememberEntitlement(response.entitlement)
            rememberRulesVersion(response.effectiveRulesVersion)
        }

        /**
         * offerOf also takes a null response, so the logged status shows what happens with no
         * answer.
         */
        val offerStatus = OptimizeCards.offerOf(response)
        val server = response?.verdictServer
        Timber.tag("Optimize")
            .i(
                "Optimize: first offer ${offerStatus.name.lowercase()} (" +
                    "${response?.status ?: "no answer"}), server verdict " +
                    "${server?.cls ?: "none"} from ${server?.source ?: "none"} " +
                    "show ${server?.showCard}",
            )

        return mutex.withLock {
            val state = store.read()
            val now = System.currentTimeMillis()
            // The slot state merged with the answer's entitlement and rules version. With no
            // answer it is the stored state as is.
            val next =
                if (response != null) {
                    state.copy(
                        entitlement = response.entitlement ?: state.entitlement,
                        entitlementCheckedAt = if (response.entitlement != null) now else state.entitlementCheckedAt,
                        lastRulesVersion =
                            response.effectiveRulesVersion ?: state.lastRulesVersion,
                    )
                } else {
                    state
                }

            // A user hold beats everything else. The merged state is written only when it differs
            // from the stored one, and the hold becomes the card field's block reason.
            val hold = OptimizeCards.userHold(next, offer.card.metrics, now, appRulesVersion())
            if (hold != null) {
                if (next != state) store.write(next)
                return@withLock null to OptimizeCards.cardField(false, hold)
            }

            // The cap fps comes from the raw rung of the answer, if any. It both steers
            // firstDecision and converts a card into a cap card below.
            val rawCapFps = OptimizeCards.capFps(response?.rung?.raw)
            val decision = OptimizeServer.firstDecision(offer.localBlock, offer.card, server, rawCapFps)
            // A first-launch card carries the expected steady fps from the answer.
            val shown =
                decision.card?.let { planned ->
                    if (planned.kind != "first") {
                        planned
                    } else {
                        // Only a first-kind card gets the expected steady fps, and it is null when
                        // there was no answer.
                        planned.copy(expectedFps = response?.expected?.steadyFps)
                    }
                }
            // No card from firstDecision means no request. The decision's block reason explains
            // why.
            if (shown == null) {
                if (next != state) store.write(next)
                return@withLock null to OptimizeCards.cardField(false, decision.block)
            }

            // For example, a CAP offer with capSnoozedUntil still in the future yields null. A CAP
            // offer on a "first" card with a raw cap of 30 becomes a cap card with capFps 30. With
            // no raw cap the card stays as planned.
            val requested: OptimizeCard? =
                when (offerStatus) {
                    OptimizeCards.Offer.CARD -> shown
                    OptimizeCards.Offer.UNVERIFIED -> shown.copy(unverified = true)
                    OptimizeCards.Offer.CAP -> {
                        if (now < next.capSnoozedUntil) {
                            null
                        } else if (shown.kind == "cap" || rawCapFps == null) {
                            shown
                        } else {
                            shown.copy(kind = "cap", capFps = rawCapFps)
                        }
                    }
                    OptimizeCards.Offer.HOLD -> null
                }
            // CARD and UNVERIFIED always yield a card, so the final branch is reached only for a
            // CAP offer that was snoozed.
            val field =
                if (requested != null) {
                    OptimizeCards.cardField(true, null)
                } else if (offerStatus == OptimizeCards.Offer.HOLD) {
                    OptimizeCards.cardField(false, "no_rule")
                } else {
                    OptimizeCards.cardField(false, "cap_snoozed")
                }
            // A new card replaces any hold; a held offer opens a no-rule hold instead.
            val state2 =
                if (requested != null) {
                    // A new card clears any pending card action and no-rule hold, so the ladder is
                    // not blocked by stale answers.
                    next.copy(card = requested, cardAction = null, noRule = null)
                } else if (offerStatus == OptimizeCards.Offer.HOLD && response != null) {
                    // A HOLD opens a no-rule hold only when there was an answer to take the hold's
                    // status and timing from.
                    next.copy(noRule = NoRuleHold.of(response, now))
                } else {
                    next
                }

            // The slot is written at most once here, and only when something changed.
            if (state2 != state) store.write(state2)
            // A cap card records cap_asked immediately, while the lock is held. event itself only
            // launches a coroutine.
            if (requested != null && requested.kind == "cap") {
                cardEvent(appId, "cap_asked", state2, requested)
            }
            (if (requested != null) CardRequest(appId, requested, shownEntitlement(state2)) else null) to field
        }
    }

    /**
     * Applies a background next-rung answer: stores a usable rung, or opens a no-rule
     * hold when there is nothing to try, and moves an open card along with the answer.
     */
    internal suspend fun storePrefetch(
        appId: String,
        store: OptimizeStore,
        result: NextRungResult,
        profile: OptimizeProfile,
        key: PrefetchKey,
        kept: List<String>,
        cardAction: String?,
        prefer: Boolean,
        why: String,
    ) {
        // Failed or timed-out results change nothing, not even the cached entitlement.
        val response = (result as? NextRungResult.Answered)?.response ?: return
        rememberEntitlement(response.entitlement)
        rememberRulesVersion(response.effectiveRulesVersion)
        mutex.withLock {
            val received = System.currentTimeMillis()
            val inFlight = store.read()
            // The pending card action ends once the answer to the request that carried it is in.
            val priorAction = inFlight.cardAction
            // cardAction is cleared only when it is the one the request carried. A newer action
            // stays pending.
            val afterAction = if (priorAction == cardAction) null else priorAction
            // The entitlement is kept when the answer carried none, but entitlementCheckedAt still
            // moves to the receive time.
            val entitlement = response.entitlement ?: inFlight.entitlement
            // Built before the rung decision, so the card-action and rules-version updates are
            // written even when the rung is dropped.
            val entitlementState =
                inFlight.copy(
                    entitlement = entitlement,
                    entitlementCheckedAt = received,
                    lastRulesVersion =
                        response.effectiveRulesVersion ?: inFlight.lastRulesVersion,
                    cardAction = afterAction,
                )
            // seen is taken before capPreferred is cleared. For a request that preferred the cap it
            // is always false, so a rung can still be stored. For one that did not, a cap chosen
            // since drops the rung.
            val seen = entitlementState.capPreferred && !prefer
            // A request that preferred the cap has been answered, so the preference is cleared.
            var state = entitlementState
            if (prefer) {
                state = state.copy(capPreferred = false)
            }
            // The ladder is read after capPreferred changed, since it is what wouldAsk and
            // isUsable check below.
            val ladder = state.ladder(profile)

            // Only a "rung" status counts as a complete rung. Other statuses with a rung attached
            // are not stored.
            val complete =
                response.rung
                    ?.takeIf { response.status == "rung" }
            // Captures the request's key, kept ids and cap preference, so a later launch can check
            // the rung still fits.
            val usable =
                complete?.let {
                    PrefetchedRung(
                        rung = it,
                        fetchedAt = received,
                        profile = profile,
                        key = key,
                        kept = kept,
                        rulesVersion = response.effectiveRulesVersion,
                        capAsked = prefer,
                    )
                }
            // The rung is stored only if no newer cap choice intervened, the profile is still
            // active, the ladder would still ask, and the rung passes isUsable for this time, key,
            // ladder and rules version.
            if (usable != null && !seen &&
                state.activeProfile == profile &&
                wouldAsk(state, ladder, received) &&
                usable.isUsable(received, profile, key, ladder, state.lastRulesVersion)
            ) {
                // Replaces any earlier prefetched rung.
                state = state.copy(prefetched = usable)
                Timber.tag("Optimize")
                    .i(
                        "stored next rung ${usable.rung.rungId} v${usable.rung.version} " +
                            "for the next launch ($why)",
                    )
            } else if (complete != null) {
                // A complete rung that failed a gate is dropped and only logged.
                Timber.tag("Optimize")
                    .i("Dropping next rung ${complete.rungId} ($why): the game no longer waits for it")
            } else if (response.hasNothing && state.activeProfile == profile) {
                // Nothing to try: hold off asking again until the hold ends or rules change.
                if (wouldAsk(state, ladder, received)) {
                    // The hold carries the answer's status and end time. wouldAsk consults it so
                    // no further request is made before it ends or the rules change.
                    val hold = NoRuleHold.of(response, received)
                    Timber.tag("Optimize")
                        .i(
                            "Optimize: nothing to try (${hold.status}, $why); not asking " +
                                "again before ${hold.untilMillis} or new rules",
                        )
                    // The ladder waits and records the status, which the NOTHING_STATUSES check
                    // reads on the next empty answer.
                    state =
                        state
                            .copy(noRule = hold)
                            .withLadder(profile, ladder.copy(state = LadderState.WAITING, lastStatus = hold.status))
                    // Show a no-rule card only the first time nothing is found and no card is open.
                    if (ladder.lastStatus !in NOTHING_STATUSES && state.card == null) {
                        // Uses the ladder's lastStatus from before the update, so repeated empty
                        // answers do not open the card again. An open card of any kind also blocks
                        // it.
                        state =
                            state.copy(
                                card =
                                    OptimizeCard(
                                        kind = "no_rule",
                                        at = received,
                                        gameName = gameName(appId),
                                        profile = profile,
                                    ),
                            )
                    }
                }
            }

            // Move an open card for this profile along with the answer.
            val current = state.card?.takeIf { it.profile == profile }
            // An open card for another profile is left alone. afterNextAnswer returns null when
            // the card does not change.
            val after = current?.let { OptimizeCards.afterNextAnswer(it, response.status) }
            if (current != null && after != null) {
                state = state.copy(card = after)
                Timber.tag("Optimize")
                    .i(
                        "Optimize: ${current.kind} card now ${after.kind}" +
                            (if (after.nothingNext) " with nothing next" else "") +
                            " (${response.status}, $why)",
                    )
            }
            // Every path through this block writes, because the card-action and entitlement
            // updates must persist even when the rung is dropped.
            store.write(state)
            if (current != null && after != null) {
                val value = cardRequest.value
                // The flow is updated only while it still shows this game's old card, so a card
                // the user already dismissed or replaced is not brought back.
                if (value != null && value.appId == appId && value.card == current) {
                    cardRequest.value = value.copy(card = after)
                }
            }
        }
    }

    /** Keeps the latest entitlement in memory and in preferences. */
    internal fun rememberEntitlement(entitlement: Entitlement?) {
        // A null entitlement leaves the cache and preferences as they were.
        val value = entitlement ?: return
        val checkedAt = System.currentTimeMillis()
        // Memory is updated under the lock. The preference write comes after, so readers never
        // wait on storage.
        synchronized(entitlementLock) {
            loadEntitlementLocked()
            lastEntitlementCache = value
            lastEntitlementAtCache = checkedAt
        }
        runCatching {
            PrefManager.optimizeLastEntitlementJson = value.toJson().toString()
            PrefManager.optimizeLastEntitlementAt = checkedAt
        }.onFailure { Timber.tag("Optimize").w(it, "Saving the last entitlement failed") }
    }

    /** Called when the signed-in account changes; also remembers the current plan. */
    fun onAccountChanged() {
        // The cached entitlement belonged to the old account, so it is dropped along with
        // recording the change time.
        markAccountChanged(true)
        runCatching {
            // Stores the new plan directly, so the next onPlanRefreshed with the same plan is not
            // counted as a second account change.
            PrefManager.optimizeLastPlan = Membership.planKey() ?: ""
        }
    }

    internal suspend fun reconcile(
        ctx: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state0: OptimizeLocalState,
        currentProfile: OptimizeProfile?,
        onProgress: (Float, String) -> Unit,
    ): Pair<OptimizeLocalState, Boolean> {
        // SwitchPlan decides which pending trials and kept rungs come off and which kept rungs of
        // the target profile go back on. An empty plan means nothing to do and counts as success.
        val plan = SwitchPlan.of(state0, currentProfile)
        if (plan.isEmpty()) return state0 to true
        var state = state0
        var anyDeferred = false
        // Switch leg first.
        for (prof in plan.revertPending) {
            // The ladder is re-read from the current state on each pass, so earlier updates in
            // this loop are not lost.
            val ladder = state.ladder(prof)
            val pend = ladder.pending ?: continue
            if (OptimizeReverter.revertLevers(ctx, container, pend.levers)) {
                store.dropRungDir(prof, pend.rung.rungId)
                // A pending rung flagged for revert hands its saved baseline to the ladder. An
                // ordinary trial keeps the ladder's baseline override.
                val newBaseline =
                    if (pend.revert != null && pend.baseline != null) pend.baseline else ladder.baselineOverride
                state = state.withLadder(prof, ladder.copy(pending = null, baselineOverride = newBaseline))
            } else {
                // A failed revert leaves the pending rung in place for a later attempt and stops
                // the reapply leg below.
                anyDeferred = true
            }
        }
        for ((prof, rungId) in plan.revertKept) {
            val ladder = state.ladder(prof)
            // Only kept rungs still marked applied need reverting. An id with no applied entry is
            // skipped.
            val kept = ladder.kept.firstOrNull { it.rungId == rungId && it.applied } ?: continue
            if (OptimizeReverter.revertLevers(ctx, container, kept.levers)) {
                store.dropRungDir(prof, rungId)
                // The entry stays in kept with applied false, so a later switch back can reapply
                // it. === replaces only this exact entry, even when an equal copy exists.
                val updated = ladder.kept.map { if (it === kept) it.copy(applied = false) else it }
                state = state.withLadder(prof, ladder.copy(kept = updated))
            } else {
                anyDeferred = true
            }
        }
        // Nothing is reapplied while some change is still on, or when switching Optimize off. The
        // Boolean is true only if every revert succeeded.
        if (anyDeferred || currentProfile == null) return state to !anyDeferred
        // Reapply leg (fresh-layout path per rung).
        for (rungId in plan.reapply) {
            val ladder = state.ladder(currentProfile)
            // Only kept rungs currently off are put back on.
            val kept = ladder.kept.firstOrNull { it.rungId == rungId && !it.applied } ?: continue
            val rung = Rung.parse(kept.rung)
            // A kept rung whose stored JSON no longer parses cannot be reapplied, so it is dropped
            // from kept.
            if (rung == null) {
                state = state.withLadder(currentProfile, ladder.copy(kept = ladder.kept - kept))
                continue
            }
            // Roots are recomputed per rung because the applier writes against the current install
            // and wine paths.
            val roots = this.roots(ctx, appId, container)
            val dir = store.rungDir(currentProfile, rungId)
            when (val outcome =
                OptimizeApplier.apply(ctx, container, roots, dir, rung, onProgress = onProgress)) {
                is ApplyOutcome.Applied -> {
                    // The applied levers replace the old records, so a later revert undoes exactly
                    // what this apply wrote.
                    val updated = kept.copy(levers = outcome.levers, appliedAt = System.currentTimeMillis(), applied = true)
                    val list = ladder.kept.map { if (it === kept) updated else it }
                    state = state.withLadder(currentProfile, ladder.copy(kept = list))
                }
                is ApplyOutcome.Failed -> {
                    Timber.tag("Optimize").w("Putting ${rung.rungId} back failed: ${outcome.reason}; dropping it")
                    // A failed reapply drops the rung from kept, and the loop goes on with the
                    // next rung.
                    state = state.withLadder(currentProfile, ladder.copy(kept = ladder.kept - kept))
                }
                is ApplyOutcome.Deferred -> {
                    Timber.tag("Optimize").i("Putting ${rung.rungId} back deferred: ${outcome.reason}")
                    // A deferred rung stays in kept, unapplied. The remaining rungs are still
                    // tried, but the result reports failure.
                    anyDeferred = true
                }
                is ApplyOutcome.NoOp -> {
                    Timber.tag("Optimize").i("Putting ${rung.rungId} back wrote nothing: values already at or below target or not in the file")
                    // Marked applied with no levers, so reverting it later has nothing to undo.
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
        // true only when no revert or reapply was deferred.
        return state to !anyDeferred
    }

    internal fun event(
        appId: String, type: String, localState: OptimizeLocalState?, profile: OptimizeProfile?,
        cls: String? = null, kind: String? = null, rungId: String? = null,
        unverified: Boolean = false, fields: JSONObject? = null,
    ) {
        // The rules version and the time are captured now, before the coroutine runs, so the event
        // reflects the moment of the call.
        val rulesVersion = localState?.lastRulesVersion
        val now = System.currentTimeMillis()
        // Fire-and-forget: the caller never waits, and a failure affects only this job because the
        // scope uses a SupervisorJob.
        scope.launch {
            recordOptimizeEvent(type, appId, profile, cls, kind, rungId, rulesVersion, now, unverified, fields)
        }
    }

    internal fun cardEvent(
        appId: String,
        type: String,
        localState: OptimizeLocalState?,
        card: OptimizeCard,
        profile: OptimizeProfile? = card.profile,
    ) {
        // The card's own class is preferred, with its metrics' class as fallback.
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

    /**
     * No local state is at hand here, so the event carries no rules version.
     */
    fun cardShown(request: CardRequest) {
        cardEvent(
            appId = request.appId,
            type = "card_shown",
            localState = null,
            card = request.card,
        )
    }

    fun signInRequired(appId: String) = event(appId, "signin_required", null, null)

    /**
     * Any failure, including a missing display service, yields null. Callers then send JSON null
     * or fall back to other sources.
     */
    internal fun refreshHz(ctx: Context): Double? = try {
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        dm?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate?.toDouble()
    } catch (_: Throwable) {
        null
    }

    /**
     * Converts total memory from bytes to MiB, for example 8589934592 to 8192. If the service is
     * missing, MemoryInfo keeps its default total of 0 and 0 is returned.
     */
    private fun ramMb(ctx: Context): Long {
        val mi = ActivityManager.MemoryInfo()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.getMemoryInfo(mi)
        return mi.totalMem / (1024L * 1024L)
    }

    /**
     * An empty string stands for an unknown renderer, both when none is reported and when the
     * query throws.
     */
    private fun gpuName(ctx: Context): String = try {
        GPUInformation.getRenderer(ctx) ?: ""
    } catch (_: Throwable) {
        ""
    }

    /**
     * The limiter counts as enabled when the flag is missing or unparsable. Disabled returns 0. An
     * enabled limiter with no valid positive target returns 60.
     */
    internal fun fpsLimit(container: Container): Int {
        val enabled = parseBooleanExtra(container.getExtra("fpsLimiterEnabled")) ?: true
        if (!enabled) return 0
        return parsePositiveFpsLimit(container.getExtra("fpsLimiterTarget")) ?: 60
    }

    /**
     * The current limit and a fallback of 60 go to OptimizeTarget.userFpsCap together with the
     * ladder, which decides the cap.
     */
    internal fun userFpsLimit(container: Container, ladder: ProfileLadder?): Int =
        OptimizeTarget.userFpsCap(
            ladder = ladder,
            current = fpsLimit(container),
            fallback = 60,
        )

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
        dryRun: Boolean = false,
        series: SessionSeries? = null,
    ): JSONObject {
        // Container settings are parsed once here and reused for the container block below.
        val data = ContainerUtils.toContainerData(container)
        // Install-root lookup failures are tolerated. The engine hint and the build then come back
        // empty.
        val installRoot = try {
            SupportGameFiles.installRoot(context, containerId)
        } catch (e: Throwable) {
            null
        }
        val hint = engineHint(installRoot)
        val body = JSONObject()
        body.put("schema", 1)
        body.put("app_version_code", 30)
        // A dry run is marked in the body and also sends no pending card action, so the server
        // does not treat that action as answered.
        if (dryRun) body.put("dry_run", true)

        val game = gameJson(containerId)
        try {
            // Failures are swallowed, leaving the game block without the extra store ids.
            OptimizeIdentity.putStoreIds(
                game,
                ContainerUtils.extractGameSourceFromContainerId(containerId),
                ContainerUtils.extractGameIdFromContainerId(containerId),
            )
        } catch (e: Throwable) {
            // store ids are best-effort
        }
        // Build and exe are always present, as JSON null or "", so the server sees the keys even
        // when the values are unknown.
        game.put("build", gameBuild(containerId, installRoot) ?: JSONObject.NULL)
        game.put("exe", container.getExecutablePath() ?: "")
        game.put("anticheat", JSONArray(OptimizeFiles.anticheat(container) ?: emptyList<String>()))
        hint?.engine?.let { game.put("engine", it) }
        // Only the meta fields that are set are sent. An Unreal hint usually carries only the
        // project.
        hint?.meta?.let { meta ->
            game.put("engine_meta", JSONObject().apply {
                meta.company?.let { put("company", it) }
                meta.product?.let { put("product", it) }
                meta.project?.let { put("project", it) }
            })
        }
        body.put("game", game)

        // A fuller device block than deviceJson, with memory, sdk, display and probe fields.
        val device = JSONObject().apply {
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("soc_model", HardwareUtils.SOCName ?: JSONObject.NULL)
            put("gpu_name", gpuName(context))
            put("ram_mb", ramMb(context))
            put("android_sdk", Build.VERSION.SDK_INT)
            // Without metrics these probe flags are reported as false.
            put("proc_stat_real", metrics?.procStatReal ?: false)
            put("thermal_reporting", metrics?.thermalReporting ?: false)
            // The refresh rate comes from the metrics first, then from the live display, then
            // falls back to JSON null.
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
                // Same rule as the cluster probe: any failure leaves power_control out.
                PowerManager.powerControlCapability(container.rootDir)
            } catch (e: Throwable) {
                null
            }
            powerControl?.let { put("power_control", it) }
        }
        body.put("device", device)

        body.put("profile", profile.wireId)
        body.put("card_action", state.cardAction.takeIf { !dryRun } ?: JSONObject.NULL)
        // The verdict is JSON null without metrics. The slot's gpu work scaling is attached only
        // when one is stored.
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
            // Kept rungs are sent by id and version only. Their levers stay local.
            o.put("kept", JSONArray().also { ids -> ladder.kept.forEach {
                ids.put(JSONObject().put("rung_id", it.rungId).put("version", it.version))
            } })
            o.put("tried", JSONArray().also { arr -> ladder.tried.forEach { arr.put(it.toJson()) } })
            // Skipped rungs are computed against the current time and sent only when there are
            // any.
            val skipped = OptimizeCards.requestSkipped(state, ladder, System.currentTimeMillis())
            if (skipped.isNotEmpty()) {
                o.put("skipped", JSONArray().also { arr -> skipped.forEach { arr.put(it.toJson()) } })
            }
            // The cap preference rides with the ladder until a request with prefer cap is
            // answered, after which storePrefetch clears it.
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
        // Without metrics the whole block is JSON null.
        if (metrics == null) return JSONObject.NULL
        val block = metrics.toReportJson()
        // Overrides refresh_hz from toReportJson with the same fallback order as the device block.
        block.put("refresh_hz", metrics.refreshHz ?: refreshHz(context) ?: JSONObject.NULL)
        block.put("cap", fpsLimit(container))
        block.put("gameplay_s", metrics.gameplaySec)
        state.gpuWorkScaling?.let { block.put("gpu_work_scaling", it.toDouble()) }
        // Matching gameplay clocks show the series belongs to this reading. For example, metrics
        // at 300 s and a series at 295 s leave the series out.
        if (series != null && series.gameplaySec == metrics.gameplaySec) {
            series.putInto(block)
        }
        return block
    }

    /** The device block without the metrics-derived fields. */
    private fun deviceJson(context: Context): JSONObject = JSONObject().apply {
        // Only the fields that stay true between sessions; flush stamps this onto every queued
        // report.
        put("model", Build.MODEL)
        put("soc_model", HardwareUtils.SOCName ?: JSONObject.NULL)
        put("gpu_name", gpuName(context))
        put("device_id_hash", deviceIdHash())
    }

    /** Appends a report to the outcome queue, keeping the newest 50. */
    internal fun queued(state: OptimizeLocalState, json: JSONObject): OptimizeLocalState =
        state.copy(
            outcomeQueue = (state.outcomeQueue + json).takeLast(50),
        )

    /** Records a tried rung in the ladder, keeping the newest 200. */
    internal fun triedWith(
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
        rungId: String?,
    ): Pair<OptimizeLocalState, Boolean> {
        // Without an active profile there is nothing to undo, which counts as success.
        val profile = state.activeProfile ?: return state to true
        val ladder = state.ladder(profile)
        val pending = ladder.pending
        // Non-null only when rungId names the in-flight trial. The result is the ladder with that
        // trial undone.
        val undone = OptimizeLadders.undoneOnTrial(ladder, rungId)
        // The in-flight trial is the rung being undone: revert its levers.
        if (pending != null && undone != null) {
            // A failed revert returns the state untouched with false, so the trial stays pending.
            val reverted = OptimizeReverter.revertLevers(context, container, pending.levers)
            if (!reverted) return state to false
            store.dropRungDir(profile, pending.rung.rungId)
            // The undo report uses the trial's baseline as its before metrics.
            return queued(
                state,
                undoReport(containerId, profile, pending.rung.rungId, pending.rung.version,
                    pending.baseline, pending.levers.size),
            ).withLadder(profile, undone) to true
        }
        // Otherwise undo the newest kept rung with this id.
        val rung = ladder.kept.findLast { it.rungId == rungId } ?: return state to true
        // A kept rung that is not applied has nothing on disk, so only its bookkeeping is removed.
        // An id with no kept entry leaves the state unchanged and counts as success.
        if (rung.applied) {
            val reverted = OptimizeReverter.revertLevers(context, container, rung.levers)
            if (!reverted) return state to false
        }
        store.dropRungDir(profile, rung.rungId)
        val keptLeft = ladder.kept - rung
        // Every tried entry with the same id and version is marked "undo", so flush skips local
        // judgements on it.
        val triedUndone = ladder.tried.map {
            if (it.rungId == rung.rungId && it.version == rung.version)
                it.copy(result = "undo") else it
        }
        // The ladder goes back to trying, with the streak reset and the rung's before metrics as
        // the new baseline.
        val next = ladder.copy(
            state = LadderState.TRYING,
            kept = keptLeft,
            tried = triedUndone,
            noChangeStreak = 0,
            baselineOverride = rung.before,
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
        // A prefetched rung is tied to these three values. Changing the executable, the wrapper or
        // the fps cap makes it unusable.
        val data = ContainerUtils.toContainerData(container)
        return PrefetchKey(data.executablePath, data.dxwrapper, fpsLimit(container))
    }

    /** Whether a card would be shown now; the gates live in [OptimizeLadders.wouldAsk]. */
    internal fun wouldAsk(state: OptimizeLocalState, ladder: ProfileLadder, nowMillis: Long) =
        OptimizeLadders.wouldAsk(
            state, ladder, Membership.isMember(), nowMillis,
            accountChangedAt,
        )

    /**
     * Ends the trial of [pending] with the judge's [result]: a run that meets the profile's goal
     * settles the ladder as done, the rung is kept or flagged for revert, its outcome report is
     * queued and its result card replaces any other.
     */
    internal fun finish(
        appId: String,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        ladder: ProfileLadder,
        pending: PendingRung,
        result: String,
        reason: String?,
        metrics: Metrics,
        hz: Double?,
        userFps: Int,
        fpsLimit: Int,
        judgedMetrics: Metrics = metrics,
        excludedWindows: List<Int> = emptyList(),
    ): OptimizeLocalState {
        // The rung under test comes from pending.
        val rung = pending.rung
        // An fps-cap rung is held to the user's own limit, as the judge held it; a crash never
        // settles as met.
        val target = if (rung.isFpsCap) userFps else fpsLimit
        // For example, a cap rung with a user limit of 45 and a limiter of 60 is settled against
        // 45. Passing the crash flag keeps a crashed run from settling as met.
        val settled = OptimizeTarget.settle(profile, result, reason, judgedMetrics, hz, target, result == "crash")
        // The ladder is advanced with the settled result, which may differ from the judge's raw
        // result.
        var judged = OptimizeLadders.afterJudged(ladder, pending, settled.result, null, judgedMetrics)
        if (settled.done) judged = judged.copy(state = LadderState.DONE)
        // Computed from the levers and metrics of this trial. A null result keeps the slot's
        // previous scaling below.
        val scaling = OptimizeJudge.gpuWorkScaling(rung, pending.levers, pending.baseline, judgedMetrics)
        // The report's after block is the full run, not the judged metrics. The crash block is
        // filled only for a crash result.
        val report = outcomeBody(
            appId, profile, rung.rungId, rung.version, pending.baseline, metrics, settled.result,
            pending.levers.size, emptyList(),
            crash = metrics.takeIf { settled.result == "crash" },
            appliedOps = pending.appliedOps,
            skippedOps = pending.skippedOps,
            apply = pending.applyDetail,
            judgeReason = settled.reason,
            excludedWindows = excludedWindows,
            gpuWorkScaling = scaling,
            frameLimit = fpsLimit,
            userFpsCap = userFps,
        )
        val fpsGain = OptimizeCards.fpsGainPct(pending.baseline, judgedMetrics)
        val stutterDrop = OptimizeCards.stutterDropPct(pending.baseline, judgedMetrics)
        // For example, a run that met the goal shows "done" whatever its result, a
        // "not_comparable" result shows as "helped", and anything else not listed shows as
        // "worse".
        val kind = when {
            settled.done -> "done"
            settled.result == "helped" || settled.result == "not_comparable" -> "helped"
            settled.result == "no_change" -> "no_change"
            else -> "worse"
        }
        // The class comes from the baseline first, then from the run.
        val card = OptimizeCard(
            kind = kind,
            at = System.currentTimeMillis(),
            gameName = gameName(appId),
            profile = profile,
            cls = pending.baseline?.cls ?: metrics.cls,
            rungId = rung.rungId,
            outcome = if (kind == "helped") {
                // Only helped cards get a composed outcome text. Other cards carry "crash" or
                // null.
                OptimizeCards.helpedOutcome(settled.reason, profile, fpsGain, stutterDrop)
            } else {
                settled.result.takeIf { it == "crash" }
            },
            fpsGainPct = fpsGain,
            stutterDropPct = stutterDrop,
            metrics = judgedMetrics,
            capFps = OptimizeCards.capFps(rung.raw),
            before = pending.baseline,
        )
        Timber.tag("Optimize").i("Optimize: ${rung.rungId} v${rung.version} judged ${settled.result} (${settled.reason ?: "no reason"})")
        // The result card replaces any open card, and the report joins the queue capped at 50.
        return queued(state.withLadder(profile, judged), report)
            .copy(card = card, gpuWorkScaling = scaling ?: state.gpuWorkScaling)
    }

    /**
     * Asks the fps-cap question after a hot session, unless another card waits to be shown.
     * Returns the state holding the cap card, or null when there is nothing to ask.
     */
    internal fun capCard(
        appId: String,
        state: OptimizeLocalState,
        metrics: Metrics,
        userFps: Int,
        now: Long,
        hz: Double?,
    ): OptimizeLocalState? {
        // Any open card blocks the cap question. The question itself comes from
        // OptimizeCards.capQuestion.
        if (state.card != null) return null
        val cap = OptimizeCards.capQuestion(state, metrics, userFps, now, hz) ?: return null
        // The cap card takes its class and metrics from this session.
        val card = OptimizeCard("cap", now, gameName(appId), state.activeProfile, metrics.cls, metrics = metrics, capFps = cap)
        val next = state.copy(card = card)
        // The event records the state that holds the card.
        cardEvent(appId, "cap_asked", next, card)
        return next
    }

    /**
     * The player took the fps cap: the ladder asks for the cap from now on. With no profile
     * active yet, the card's profile is switched on.
     */
    internal suspend fun holdCap(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        card: OptimizeCard,
    ): Pair<OptimizeLocalState, Boolean> {
        // Taking the cap also ends any cap snooze.
        val preferred = state.copy(capPreferred = true, capSnoozedUntil = 0L)
        // With no active profile, taking the cap switches on the card's profile, or the suggested
        // one, using the card's metrics as the baseline.
        val profile = preferred.activeProfile
            ?: return switchTo(context, appId, container, store, preferred, card.profile ?: OptimizeCards.SUGGESTED_PROFILE, card.metrics)
        // A ladder paused on the question or already done goes on trying, now for the cap.
        return preferred.withLadder(profile, OptimizeLadders.picked(preferred.ladder(profile))) to true
    }

    /**
     * Makes [profile] the active one (null switches Optimize off): the other profiles' rungs come
     * off and the profile's own kept rungs go back on, then its ladder resumes. [metrics], a
     * measured run, becomes its baseline while nothing was tried on it. Returns the new state and
     * whether every change came off and on; when something did not, the old profile stays active.
     */
    internal suspend fun switchTo(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        profile: OptimizeProfile?,
        metrics: Metrics?,
    ): Pair<OptimizeLocalState, Boolean> {
        // Progress is ignored. A failed reconcile returns the partly reverted state with the old
        // active profile still set.
        val (reconciled, ok) = reconcile(context, appId, container, store, state, profile) { _, _ -> }
        if (!ok) return reconciled to false
        // Switching off only clears the active profile. Reconcile has already taken every rung
        // off.
        if (profile == null) return reconciled.copy(activeProfile = null) to true
        // accepted takes the measured run as the baseline, and picked then resumes the ladder.
        val ladder = OptimizeLadders.picked(OptimizeLadders.accepted(reconciled.ladder(profile), metrics))
        return reconciled.copy(activeProfile = profile).withLadder(profile, ladder) to true
    }

    /**
     * The background ask for the next rung after an exit, to be run once the store's lock is
     * released; null when the ladder would not ask now. The answer is kept for the next launch.
     */
    internal fun exitPrefetch(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        now: Long,
    ): (() -> Unit)? {
        // Returns null before doing any work when the ladder would not ask now.
        val ladder = state.ladder(profile)
        if (!wouldAsk(state, ladder, now)) return null
        // A baseline override from an undo or restore takes precedence over the container's run
        // history.
        val baseline = ladder.baselineOverride ?: baselineRun(container)
        // The request body is built now, while the caller still has the state. Only the network
        // call and store update run later.
        val body = nextRungBody(context, appId, container, state, profile, ladder, baseline)
        val key = prefetchKey(container)
        val kept = PrefetchedRung.keptIds(ladder)
        return {
            track(store, "prefetching the next rung at exit") {
                // The card action and cap preference captured now let storePrefetch decide later
                // whether newer answers have superseded this request.
                storeExitPrefetch(appId, store, profile, key, kept, state.cardAction, state.capPreferred, body)
            }
        }
    }

    /**
     * Marks the ladder done when the target is already met at the baseline.
     * Returns the updated state, or null when the target is not met.
     */
    internal fun doneAtBaseline(
        directory: String,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        baseline: Metrics?,
        hz: Double?,
        startupTarget: Int,
        firstLaunch: Boolean = true,
    ): OptimizeLocalState? {
        // Returns null when OptimizeTarget.metAtBaseline says the baseline does not meet the
        // target.
        val ladder = state.ladder(profile)
        if (!OptimizeTarget.metAtBaseline(profile, ladder, baseline, hz, startupTarget, state.cardAction)) return null
        Timber.tag("Optimize").i("Optimize: ${profile.wireId} target already met at the baseline (${baseline?.steadyFps} fps); not asking")
        var after = state.withLadder(profile, ladder.copy(state = LadderState.DONE))
        // Only a first launch gets a done card. Later launches just settle the ladder.
        if (firstLaunch) after = after.copy(card = OptimizeCard("done", System.currentTimeMillis(), gameName(directory), profile, metrics = baseline))
        // The event's kind is "done" only when a card was shown.
        event(directory, "done", after, profile, baseline?.cls, if (firstLaunch) "done" else null)
        return after
    }

    /** Runs background work for a store, tracked per directory until it completes. */
    private fun track(store: OptimizeStore, what: String, block: suspend () -> Unit) {
        // Background jobs are tracked by the store's directory path, so callers can find work
        // still running for a game.
        val key = store.dir.absolutePath
        // The job starts lazily so it is in inflight before it can finish. Otherwise the
        // completion handler could run before the put and leave a stale entry.
        val job = scope.launch(start = CoroutineStart.LAZY) { trackJob(what, block) }
        inflight[key] = job
        // The two-argument remove deletes only this job, so a newer job already registered for the
        // same directory stays tracked.
        job.invokeOnCompletion { inflight.remove(key, job) }
        job.start()
    }

    // ---- pre-launch --------------------------------------------------------

    suspend fun beforeLaunch(
        context: Context,
        displayName: String,
        container: Container,
        onProgress: (Float, String) -> Unit,
    ): Any? = withContext(Dispatchers.IO) {
        // Reports still queued from earlier sessions go out beside the launch.
        scope.launch { flushBeforeLaunch(context, displayName, OptimizeStore(container.rootDir), container) }
        // The flush runs beside the launch and is not awaited, so slow reporting never delays the
        // game starting.
        BeforeLaunchLambda(container, context, displayName, onProgress).run(this)
    }

    /**
     * The newest run recorded since the trial started for the rung under test,
     * or null when there is none.
     */
    private fun trialRun(container: Container, trialStartedAt: Long, rungId: String): Metrics? {
        // A missing runs directory means no trial run.
        val files = File(container.rootDir, ".jalmetra/runs").listFiles { f ->
            f.name.endsWith(".json")
        } ?: return null
        // Names are read as numbers, and those below the trial start, including unparsable ones
        // counted as 0, are skipped. The newest remaining run whose optimize_state template_id
        // equals the rung id is used.
        return files
            .filter { file -> (file.name.removeSuffix(".json").toLongOrNull() ?: 0L) >= trialStartedAt }
            .sortedByDescending { file -> file.name.removeSuffix(".json").toLongOrNull() ?: 0L }
            .firstNotNullOfOrNull { file ->
                val run = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@firstNotNullOfOrNull null
                val template = run.optJSONObject("optimize_state")?.optStringOrNull("template_id")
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
        // Only a pending rung flagged for revert is taken off. Anything else returns the state
        // unchanged.
        val ladder = state.ladder(template)
        val flagged = ladder.pending?.takeIf { it.revert != null } ?: return state
        val reverted = OptimizeReverter.revertLevers(context, container, flagged.levers)
        // Null, rather than the unchanged state, tells the caller the revert failed and must be
        // retried.
        if (!reverted) {
            Timber.tag("Optimize").w("Taking ${flagged.rung.rungId} off failed; trying again next launch")
            return null
        }
        store.dropRungDir(template, flagged.rung.rungId)
        Timber.tag("Optimize").i("Optimize: reverted ${flagged.rung.rungId} v${flagged.rung.version} (${flagged.revert}) $reason")
        // The flagged rung's saved baseline becomes the ladder's baseline override, or the current
        // override is kept.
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
        // Only a real trial, not one flagged for revert, with a recorded start can be judged as
        // lost.
        val pending = ladder.pending?.takeIf { it.revert == null } ?: return state
        val trialStartedAt = pending.trialStartedAt ?: return state
        val metrics = trialRun(container, trialStartedAt, pending.rung.rungId)
        // The app's exit history is consulted only when the trial left no run of its own.
        val hardExit = if (metrics == null) {
            // Reading the exit record must not break judging.
            runCatching { AppExitRecorder.newestHardExit(context, trialStartedAt)?.optStringOrNull("reason") }.getOrNull()
        } else {
            null
        }
        // OptimizeJudge.lostSession decides between a crash and another try from the failed-start
        // count, the run and the hard exit.
        return when (val lost = OptimizeJudge.lostSession(pending.noWindowStarts, metrics, hardExit)) {
            is OptimizeJudge.Lost.Crash -> {
                Timber.tag("Optimize").w("Optimize: the trial session of ${pending.rung.rungId} was never judged (${lost.after.exitReason}, app exit ${hardExit ?: "none"}); treating it as a crash")
                // The start time and counters are cleared so the same lost session cannot be
                // judged twice.
                val rung = pending.copy(trialStartedAt = null, noWindowStarts = 0, unjudged = 0)
                // Judged as a crash through the normal finish path, so a report and result card
                // are produced like any other trial.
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
                // The trial stays pending with its failed-start count carried in unjudged, while
                // start and no-window counters reset.
                state.withLadder(template, ladder.copy(pending = pending.copy(trialStartedAt = null, noWindowStarts = 0, unjudged = lost.failedStarts)))
            }
        }
    }

    /** Records that a trial session started. */
    suspend fun trialStarted(container: Container) {
        // Runs on IO because marking the session touches files.
        withContext(Dispatchers.IO) { markTrialSession(container) }
    }

    /** Reverts the trial after a crashed launch. */
    suspend fun revertCrashed(context: Context, container: Container) {
        // Runs on IO because reverting levers writes files.
        withContext(Dispatchers.IO) { revertCrashedStep(container, context) }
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
        // Collects did_not_take reports for rungs newly marked unstable. The caller queues them.
        val events = mutableListOf<JSONObject>()
        // Keys shadowed by the pending rung or later kept rungs, one set per kept rung.
        val shadowed = OptimizeDrift.shadowedKeys(ladder.kept, ladder.pending?.takeIf { it.revert == null })
        // Each kept rung is checked with the keys that later rungs or the pending trial override,
        // so those keys are not reverted here.
        val kept = ladder.kept.mapIndexed { index, entry ->
            if (!entry.applied) return@mapIndexed entry
            // Only rungs with engine-file or registry levers are re-checked.
            if (!entry.levers.any { it.optString("type") == "engine_file" || it.optString("type") == "registry" }) return@mapIndexed entry
            // An unparsable rung still has its lever records re-checked, but with a null lever
            // definition.
            val rung = Rung.parse(entry.rung)
            var resets = 0
            var propertyWrote = false
            // Records whose check throws or returns null are kept as they are.
            val levers = entry.levers.map { record ->
                val lever = rung?.levers?.getOrNull(record.optInt("index", -1))
                val result = try {
                    OptimizeApplier.reverify(container, record, lever, shadowed[index])
                } catch (e: Exception) {
                    Timber.tag("Optimize").w(e, "Optimize: re-checking ${entry.rungId} lever ${record.optInt("index", -1)} failed")
                    null
                }
                if (result == null) return@map record
                resets += result.reset
                // A reset on a read-only target is the case that counts towards marking a rung
                // unstable.
                if (result.reset > 0 && result.readOnly) propertyWrote = true
                result.record
            }
            // Nothing was reset this launch, so the streak starts over.
            if (resets == 0) return@mapIndexed if (entry.resetCount != 0) entry.copy(resetCount = 0) else entry
            Timber.tag("Optimize").i("Optimize: re-applied ${entry.rungId} v${entry.version}: $resets keys were reset by the game")
            // For example, resetCount 2 with another reset becomes 3. With a read-only reset this
            // launch, the rung turns unstable.
            val updated = entry.copy(levers = levers, resetCount = entry.resetCount + 1)
            // Resets that keep coming back despite a read-only file mark the rung unstable.
            if (propertyWrote && updated.resetCount >= 3 && !entry.unstable) {
                Timber.tag("Optimize").w("Optimize: ${entry.rungId} v${entry.version} reset on ${updated.resetCount} launches in a row despite a read-only file")
                val unstable = updated.copy(unstable = true)
                // The report uses the lever count from before this launch's re-apply.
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
        // The ladder keeps every entry in its original order; only re-checked entries change.
        return ladder.copy(kept = kept) to events
    }

    /** Keeps a next-rung answer that arrived late, as tracked background work. */
    internal fun keepLateAnswer(
        directory: String,
        store: OptimizeStore,
        answer: Deferred<NextRungResult>,
        template: OptimizeProfile,
        prefetch: PrefetchKey,
        levers: List<String>,
        justification: String?,
        underdetermined: Boolean,
    ) = track(store, "keeping a late next-rung answer") {
        // The package-level function of the same name is called by its full path, because a plain
        // call would resolve to this member and recurse.
        app.jalmetra.optimize.keepLateAnswer(directory, store, answer, template, prefetch, levers, justification, underdetermined)
    }

    /** The card to show for the exiting session, or null. */
    fun cardBeforeJudging(container: Container, props: Map<String, Any?>): String? =
        try {
            // Reads the store directly, without the mutex. Any failure yields no card instead of
            // blocking the exit.
            val state = OptimizeStore(container.rootDir).read()
            OptimizeCards.cardBeforeJudging(state, Metrics.fromRun(JSONObject(props)), System.currentTimeMillis())
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "Reading the card state at exit failed")
            null
        }

    /** How many windows of the trial run were left out of the comparison with the baseline. */
    private fun windowsExcluded(context: Context?, container: Container, props: Map<String, Any?>): Int? {
        // Counts only for an active trial, not a revert, whose run reports the same template id
        // and that has a baseline.
        val state = OptimizeStore(container.rootDir).read()
        val active = state.active ?: return null
        val pending = active.pending?.takeIf { it.revert == null } ?: return null
        val runState = props["optimize_state"] as? Map<*, *>
        if (runState?.get("template_id") as? String != pending.rung.rungId) return null
        val baseline = pending.baseline ?: return null
        // Cap rungs compare against the user's own limit, other rungs against the limiter.
        val limit = if (pending.rung.isFpsCap) userFpsLimit(container, active) else fpsLimit(container)
        val target = OptimizeTarget.fpsTarget(context?.let { refreshHz(it) }, limit)
        // Null when the judge finds no comparable windows. Otherwise it is the number of excluded
        // windows.
        return OptimizeJudge.comparableWindows(baseline, Metrics.fromRun(JSONObject(props)), target)?.excluded?.size
    }

    /**
     * Adds the exit card, then the excluded-window count. A failed count is logged and sent as
     * null.
     */
    fun exitProperties(context: Context?, container: Container, props: Map<String, Any?>): Map<String, Any?> {
        val withCard = OptimizeCards.withCard(props, cardBeforeJudging(container, props))
        val excluded = try {
            windowsExcluded(context, container, props)
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "Counting excluded windows at exit failed")
            null
        }
        return OptimizeCards.withVerdictField(withCard, "windows_excluded", excluded)
    }

    /**
     * The exit bookkeeping runs on IO because it reads and writes the store and run files.
     */
    suspend fun afterExit(
        context: Context,
        displayName: String,
        container: Container,
        props: Map<String, Any?>,
    ): Any? = withContext(Dispatchers.IO) { afterExitBody(container, props, context, displayName) }

    /** A card waiting to be shown for a game, with the entitlement behind it. */
    data class CardRequest(
        val appId: String,
        val card: OptimizeCard,
        val entitlement: Entitlement?,
    )

    /**
     * User picked a profile. Any profile other than OFF needs the game
     * to have been played first; otherwise nothing changes and
     * NOT_PLAYED comes back.
     */
    suspend fun setProfile(
        context: Context,
        appId: String,
        profile: OptimizeProfile,
    ): ChangeResult {
        /**
         * The play check runs only for non-OFF profiles, so switching Optimize off always
         * proceeds.
         */
        if (profile != OptimizeProfile.OFF &&
            !withContext(Dispatchers.IO) {
                hasSessionRun(context, appId)
            }
        ) return ChangeResult.NOT_PLAYED
        /**
         * Passes true to optimizeChange, as restoreOriginal and some card answers also do.
         */
        return optimizeChange(true, context, appId, "changing the profile") { container, store, state ->
            switchToProfile(context, appId, profile, container, store, state)
        }
    }

    /**
     * Reverse every live edit: the staged trial first, then the kept
     * rungs newest-first. Returns the resulting state and whether
     * everything came off. A clean restore resets the ladder to
     * [ladder]; with [restart] it also walks the ladder from zero.
     */
    internal suspend fun restore(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        local: OptimizeLocalState,
        ladder: LadderState,
        restart: Boolean = false,
    ): Pair<OptimizeLocalState, Boolean> {
        // No active profile means nothing was applied, which counts as a clean restore.
        val profile = local.activeProfile ?: return local to true
        var state = local
        var lad = state.ladder(profile)
        // Taken before anything is removed, since it depends on the kept rungs.
        val baseline = OptimizeLadders.baselineAfterRestore(lad)
        var clean = true
        val undone = mutableListOf<String>()

        // The pending rung comes off first. A failed revert leaves it in place and marks the
        // restore as not clean.
        lad.pending?.let { p ->
            val off = OptimizeReverter.revertLevers(
                context,
                container,
                p.levers,
            )
            if (off) {
                store.dropRungDir(profile, p.rung.rungId)
                undone += "${p.rung.rungId} v${p.rung.version}"
                // Only a real trial gets an undo report. A pending rung flagged for revert gets
                // none.
                if (p.revert == null) {
                    state = queued(
                        state,
                        undoReport(
                            appId,
                            profile,
                            p.rung.rungId,
                            p.rung.version,
                            p.baseline,
                            p.levers.size,
                        ),
                    )
                }
                lad = lad.copy(pending = null)
            } else {
                clean = false
            }
        }
        // Kept rungs come off newest first.
        for (rung in lad.kept.asReversed()) {
            // An unapplied kept rung has nothing on disk and counts as off without a revert.
            val off = !rung.applied ||
                OptimizeReverter.revertLevers(context, container, rung.levers)
            if (off) {
                store.dropRungDir(profile, rung.rungId)
                undone += "${rung.rungId} v${rung.version}"
                // Rungs that fail to come off stay in kept, so a later restore can try again.
                lad = lad.copy(kept = lad.kept - rung)
                state = queued(
                    state,
                    undoReport(
                        appId,
                        profile,
                        rung.rungId,
                        rung.version,
                        rung.baseline,
                        rung.levers.size,
                    ),
                )
            } else {
                clean = false
            }
        }
        // Only a clean restore resets the ladder and its baseline.
        if (clean) lad = lad.copy(state = ladder, noChangeStreak = 0, baselineOverride = baseline)
        // The restored event is recorded only when at least one change came off.
        if (undone.isNotEmpty()) {
            event(appId, "restored", state, profile)
        }
        Timber.tag("Optimize").i(
            "Optimize: restore ${profile.wireId} reverted " +
                (undone.ifEmpty { listOf("nothing") }).joinToString() +
                (if (clean) "; ladder ${ladder.wireId}${if (restart) ", starting over" else ""}" else "; some changes failed to come off"),
        )
        // Clean + restart: walk the whole ladder from zero.
        return if (clean && restart) {
            // OptimizeLadders.restarted is given the target ladder state and the baseline computed
            // before the reverts.
            OptimizeLadders.restarted(
                state.withLadder(profile, lad),
                profile,
                ladder,
                baseline,
            ) to true
        } else {
            state.withLadder(profile, lad) to clean
        }
    }

    /** Restore the user's own settings wholesale. */
    suspend fun restoreOriginal(context: Context, appId: String): ChangeResult =
        optimizeChange(true, context, appId, "restoring original settings") { container, store, state ->
            restoreOriginalStep(context, appId, container, store, state)
        }

    /** Keep going with the active ladder. */
    suspend fun continueLadder(context: Context, appId: String): ChangeResult =
        optimizeChange(false, context, appId, "continuing") { container, store, state ->
            app.jalmetra.optimize.continueLadder(container, store, state)
        }

    /**
     * User answered a card. Clears the waiting card request for the game
     * and applies the answer in the background.
     */
    fun answer(
        context: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile?,
    ) {
        // The request is cleared before the answer is applied, so the card disappears at once even
        // if applying takes a while.
        if (cardRequest.value?.appId == appId) cardRequest.value = null
        val app = context.applicationContext
        // The application context is used because the coroutine may outlive the caller's context.
        scope.launch { answerSnackbar(app, appId, card, action, profile) }
    }

    internal fun answerEvent(
        appId: String,
        local: OptimizeLocalState,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile?,
    ) {
        // For example, a dismissed cap card records cap_declined, a dismissed first card records
        // card_not_now, and a dismissed card of any other kind records nothing.
        val event =
            when {
                card.kind == "cap" && action == "cap" -> "cap_accepted"
                card.kind == "cap" -> "cap_declined"
                action == "optimize" -> "card_accepted"
                action == "not_now" || (action == "dismissed" && card.kind == "first") -> "card_not_now"
                action == "never" -> "card_never"
                action == "happy" -> "done"
                else -> null
            }
                ?: return
        // The answer's profile wins over the card's own.
        cardEvent(appId, event, local, card, profile ?: card.profile)
    }

    /** Applies a card answer and waits for the result. */
    internal suspend fun answerCard(
        context: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile?,
    ): ChangeResult =
        optimizeChange(
            action == "optimize" ||
                    action == "undo" ||
                    action == "undo_all" ||
                    action == "cap",
            context,
            appId,
            "answering a card",
        ) { container, store, state ->
            answerCardAction(context, appId, card, action, profile, container, store, state)
        }

    /**
     * The outcomes reported back to the UI from setProfile, restoreOriginal, continueLadder and
     * answerCard.
     */
    enum class ChangeResult {
        DONE,
        GAME_RUNNING,
        NO_CONTAINER,
        FAILED,
        NOT_PLAYED,
    }

    /** A suggested profile with its hot flag. */
    class Suggestion(
        val profile: OptimizeProfile,
        val hot: Boolean,
    ) {
        /**
         * Equality is by profile and hot flag, matching hashCode below, so equal suggestions
         * compare and hash alike.
         */
        override fun equals(other: Any?): Boolean =
            other is Suggestion &&
                profile == other.profile &&
                hot == other.hot

        override fun hashCode(): Int = profile.hashCode() * 31 + hot.hashCode()

        override fun toString(): String = "Suggestion(profile=$profile, hot=$hot)"
    }
}
