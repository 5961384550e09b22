package app.jalmetra.optimize

import app.jalmetra.PrefManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

object OptimizeController {

    val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 진행 중인 카드 생성 작업을 키별로 모아 둔다. */
    val inflight = ConcurrentHashMap<Any, Deferred<GameCardModel>>()

    /** 게임 상세가 띄운 카드 요청. */
    val cardRequest = MutableStateFlow<Any?>(null)

    /** 카드 갱신 신호. */
    val revision = MutableStateFlow(0)

    val engineHints = ConcurrentHashMap<Any, Any>()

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
}
