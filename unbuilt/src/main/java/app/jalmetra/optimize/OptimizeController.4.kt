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
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import timber.log.Timber

object OptimizeController {
    private var accountChangedAtCache: Long = 0L
    private var appRulesVersionCache: String? = null
    private var appRulesVersionLoaded = false
    private var lastEntitlementAtCache: Long = 0L
    private var lastEntitlementCache: Entitlement? = null

    // ---- Reactive state for the UI ---------------------------------------

    /** Bumped whenever Optimize state changes, so observers can refresh. */
    val revision = MutableStateFlow(0)

    private val entitlementLock = Any()
    private val rulesVersionLock = Any()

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
            installRoot = runCatching { SupportGameFiles.installRoot(context, appId) }.getOrNull(),
            winePrefixRoot = File(container.rootDir, ".wine"),
            wineUserHome = SupportGameFiles.wineUserHome(File(container.rootDir, ".wine")),
            steamAccountId = if (ContainerUtils.extractGameSourceFromContainerId(appId) ==
                GameSource.STEAM
            ) {
                // Null when no Steam user is signed in or the lookup throws.
                runCatching { SteamService.userSteamId?.accountID?.toLong() }.getOrNull()
            } else {
                null
            },
        )

    /** A container's baseline, derived from its own run history. */
    fun baselineRun(container: Container): Metrics {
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
            numericAppId = ContainerUtils.extractGameIdFromContainerId(containerId),
            containerId = containerId,
        )
    }.getOrNull()

    private fun gameBuild(containerId: String, root: File?): String? = runCatching {
        OptimizeIdentity.build(
            source = ContainerUtils.extractGameSourceFromContainerId(containerId),
            numericAppId = ContainerUtils.extractGameIdFromContainerId(containerId),
            root = root,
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
        put("soc_model", HardwareUtils.getSOCName() ?: JSONObject.NULL)
        put("device_id_hash", deviceIdHash())
    }

}
