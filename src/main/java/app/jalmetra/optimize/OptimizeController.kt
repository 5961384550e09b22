package app.jalmetra.optimize

import android.content.Context
import android.os.Build
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.ui.screen.support.SupportGameFiles
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.HardwareUtils
import app.jalmetra.utils.OptimizeState
import com.caltania.container.Container
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

object OptimizeController {

    val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 진행 중인 카드 생성 작업을 키별로 모아 둔다. */
    val inflight = ConcurrentHashMap<String, Job>()

    /** 게임 상세가 띄운 카드 요청. */
    val cardRequest = MutableStateFlow<Any?>(null)

    /** 카드 갱신 신호. */
    val revision = MutableStateFlow(0)

    val NOTHING_STATUSES = setOf("no_rule", "not_settings", "exhausted")

    private fun outcomeBody(
        appId: String,
        profile: OptimizeProfile,
        rungId: String,
        version: String,
        before: Metrics?,
        after: Metrics?,
        verdict: String,
        levers: Int,
        failedLevers: List<String>,
        crash: Metrics?,
        appliedOps: Int?,
        skippedOps: Int?,
        missingFiles: Int?,
        apply: JSONObject?,
        judgeReason: String? = null,
        excludedWindows: List<String> = emptyList(),
        gpuWorkScaling: Double? = null,
        frameLimit: Int? = null,
        internalRenderScale: Int? = null,
    ) = JSONObject().apply {
        put("schema", 1)
        put("app_version_code", 30)
        // A fresh random id on every call, so building the body twice for one run yields two
        // different outcome ids.
        put("outcome_id", UUID.randomUUID().toString())
        put("rung_id", rungId)
        put("version", version)
        put("profile", profile.wireId)
        put("game", gameJson(appId))
        // The key is always present: a missing measurement is written as JSON null, not left out.
        put(
            "before",
            before?.toReportJson() ?: JSONObject.NULL,
        )
        put(
            "after",
            after?.toReportJson()?.also {
                // Excluded windows go inside the "after" object, so they are dropped when after is
                // null.
                if (excludedWindows.isNotEmpty()) it.put("excluded_windows", JSONArray(excludedWindows))
            } ?: JSONObject.NULL,
        )
        put("result", verdict)
        judgeReason?.let { put("judge_reason", it) }
        gpuWorkScaling?.let { put("gpu_work_scaling", it) }
        OptimizeServer.putLimits(this, frameLimit, internalRenderScale)
        put(
            "apply",
            JSONObject().apply {
                // Any failed lever marks the whole apply as failed, whatever levers_ok says.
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
                // exit_reason is written as null when absent, but kind, code and hash are simply
                // omitted.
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
     * These fields are read and written only while holding entitlementLock.
     */
    private var lastEntitlementCache: Entitlement? = null
    private var lastEntitlementAtCache = 0L
    private var accountChangedAtCache = 0L
    private var lastEntitlementLoaded = false

    private val rulesVersionLock = Any()
    private var appRulesVersionCache: String? = null
    private var appRulesVersionLoaded = false

    // 프리퍼런스에서 한 번만 읽어 캐시한다. 읽기에 실패하면 null 또는 0으로 둔다.
    private fun loadEntitlementLocked() {
        // The flag is set even after failed reads, so a failure is not retried later.
        if (lastEntitlementLoaded) return
        lastEntitlementCache = runCatching {
            // An empty stored string means no cached entitlement, and JSON parsing is skipped.
            PrefManager.optimizeLastEntitlementJson.takeIf { it.isNotEmpty() }
                ?.let { Entitlement.fromJson(JSONObject(it)) }
        }.getOrNull()
        lastEntitlementAtCache = runCatching { PrefManager.optimizeLastEntitlementAt }.getOrDefault(0L)
        accountChangedAtCache = runCatching { PrefManager.optimizeAccountChangedAt }.getOrDefault(0L)
        lastEntitlementLoaded = true
    }

    val lastEntitlement: Entitlement ?
        get() = synchronized(entitlementLock) { loadEntitlementLocked(); lastEntitlementCache }

    val accountChangedAt: Long
        get() = synchronized(entitlementLock) { loadEntitlementLocked(); accountChangedAtCache }

    /** 슬롯의 엔타이틀먼트와 앱 전역 캐시 중 보여줄 쪽을 고른다. */
    fun shownEntitlement(state: OptimizeLocalState?): Entitlement? = synchronized(entitlementLock) {
        // The caches must be filled before orAppWide reads them.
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
        // A failed read counts as an empty previous plan.
        val previous = runCatching { PrefManager.optimizeLastPlan }.getOrDefault("")
        if (previous == plan) return
        runCatching { PrefManager.optimizeLastPlan = plan }
        // An empty previous plan means this is the first plan seen, so it is not treated as an
        // account change. The cached entitlement is kept either way.
        if (previous.isNotEmpty()) {
            markAccountChanged(false)
        }
    }

    /** Records the account change time, optionally dropping the cached entitlement too. */
    private fun markAccountChanged(clearEntitlement: Boolean) {
        val now = System.currentTimeMillis()
        synchronized(entitlementLock) {
            // The entitlement is loaded under the same lock before the account change time is set,
            // and cleared only when asked.
            loadEntitlementLocked()
            accountChangedAtCache = now
            if (clearEntitlement) {
                lastEntitlementCache = null
                lastEntitlementAtCache = 0L
            }
        }
        // Preferences are written outside the lock. If saving fails it is only logged, and the
        // in-memory change still stands.
        runCatching {
            PrefManager.optimizeAccountChangedAt = now
            if (clearEntitlement) {
                PrefManager.optimizeLastEntitlementJson = ""
                PrefManager.optimizeLastEntitlementAt = 0L
            }
        }.onFailure { Timber.tag("Optimize").w(it, "Saving the account change failed") }
        revision.value = revision.value + 1
    }

    /** The last rules version seen, loaded once from preferences; null when none is stored. */
    private fun appRulesVersion(): String? = synchronized(rulesVersionLock) {
        // The separate loaded flag lets null be cached as "none stored". Without it, a missing
        // version would re-read preferences on every call. A failed read is also cached as null
        // and is not retried.
        if (!appRulesVersionLoaded) {
            appRulesVersionCache = runCatching {
                PrefManager.optimizeLastRulesVersion.ifEmpty { null }
            }.getOrNull()
            appRulesVersionLoaded = true
        }
        appRulesVersionCache
    }

    private fun rememberRulesVersion(version: String?) {
        // A null version never clears the stored one.
        if (version == null) return
        synchronized(rulesVersionLock) {
            // An unchanged version skips the preferences write.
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
        OptimizeState.enabled = false
        OptimizeState.goal = null
        OptimizeState.step = null
        OptimizeState.profileId = null
        OptimizeState.templateId = null
        OptimizeState.applyResult = null
    }

    /** Log that Optimize was active for the launch and which profile/rung it applied. */
    private fun telemetry(
        profile: OptimizeProfile,
        rung: PendingRung?,
        applyResult: String?,
    ) {
        OptimizeState.enabled = true
        OptimizeState.goal = profile.wireId
        OptimizeState.profileId = profile.wireId
        // Step order of the applied template. A revert's rung is not a playable step.
        OptimizeState.step = rung?.takeIf { it.revert == null }?.rung?.order?.toString()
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
                // Null when no Steam user is signed in or the lookup throws.
                runCatching { SteamService.userSteamId?.accountID?.toLong() }.getOrNull()
            } else {
                null
            },
        )

    /** A container's baseline, derived from its own run history. */
    fun baselineRun(container: Container): Metrics? {
        val runs = runsNewestFirst(container)
        return OptimizeJudge.baselineOf(runs)
    }

    /** Parsed run records of a container, newest first; unreadable files are skipped. */
    private fun runsNewestFirst(container: Container): Sequence<JSONObject> {
        // A missing or unreadable runs directory gives null here, which yields an empty sequence.
        // Newest first relies on file names sorting by time.
        val files = File(container.rootDir, ".jalmetra/runs")
            .listFiles { f -> f.name.endsWith(".json") } ?: return emptySequence()
        // The sequence is lazy, so each file is read and parsed only when a consumer reaches it.
        return files.sortedByDescending { f -> f.name }.asSequence()
            .mapNotNull { f -> runCatching { JSONObject(f.readText()) }.getOrNull() }
    }

    // ---- JSON builders ----------------------------------------------------

    private fun storeName(containerId: String): String = when (ContainerUtils.extractGameSourceFromContainerId(containerId)) {
        GameSource.STEAM -> "steam"
        GameSource.GOG -> "gog"
        GameSource.EPIC -> "epic"
        GameSource.AMAZON -> "amazon"
        GameSource.CUSTOM_GAME -> "custom"
        else -> ContainerUtils.extractGameSourceFromContainerId(containerId).name.lowercase(Locale.ROOT)
    }

    /**
     * If the numeric id cannot be extracted, the whole container id is used instead.
     */
    private fun gameId(containerId: String): String = runCatching { ContainerUtils.extractGameIdFromContainerId(containerId).toString() }
        .getOrDefault(containerId)

    private fun gameName(containerId: String): String = runCatching { ContainerUtils.resolveGameName(containerId) }.getOrDefault("Unknown")

    private fun storeId(containerId: String): String? = runCatching {
        OptimizeIdentity.storeId(
            source = ContainerUtils.extractGameSourceFromContainerId(containerId),
            appId = ContainerUtils.extractGameIdFromContainerId(containerId),
            containerAppId = containerId,
        )
    }.getOrNull()

    private fun gameBuild(containerId: String, root: File?): String? = runCatching {
        OptimizeIdentity.build(
            source = ContainerUtils.extractGameSourceFromContainerId(containerId),
            appId = ContainerUtils.extractGameIdFromContainerId(containerId),
            installDir = root,
        )
    }.getOrNull()

    private fun gameJson(containerId: String) = JSONObject().apply {
        put("store", storeName(containerId))
        storeId(containerId)?.let { put("store_id", it) }
        put("app_id", gameId(containerId))
        put("name", gameName(containerId))
    }

    /** Detected engine of a game install, cached per install path. */
    private fun engineHint(root: File?): Hint? {
        if (root == null) return null
        // A hint with a null engine is cached too, so detection runs at most once per path unless
        // two callers race.
        engineHints[root.absolutePath]?.let { return it }
        val engine = runCatching { EngineHint.detect(root) }.getOrNull()
        val meta: EngineHint.Meta? = when (engine) {
            "unity" -> runCatching { EngineHint.unityMeta(root) }.getOrNull()
            "unreal" -> runCatching { EngineHint.unrealProject(root) }.getOrNull()
                ?.let { EngineHint.Meta(null, null, it) }
            else -> null
        }
        val hint = Hint(engine, meta)
        engineHints[root.absolutePath] = hint
        return hint
    }

    private fun eventDevice() = JSONObject().apply {
        put("model", Build.MODEL)
        put("manufacturer", Build.MANUFACTURER)
        // org.json drops a key when its value is Kotlin null. JSONObject.NULL keeps "soc_model"
        // present with a JSON null.
        put("soc_model", HardwareUtils.SOCName ?: JSONObject.NULL)
        put("device_id_hash", deviceIdHash())
    }

    /** The optimize device id, hashed before it is sent. */
    private fun deviceIdHash(): String =
        OptimizeFiles.sha256(PrefManager.optimizeDeviceId.toByteArray(Charsets.UTF_8))

    private data class Hint(
        val engine: String?,
        val meta: EngineHint.Meta?,
    )
}
