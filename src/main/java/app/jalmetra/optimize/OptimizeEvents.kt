package app.jalmetra.optimize

import app.jalmetra.PrefManager
import com.posthog.PostHog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Client analytics queue for optimize events.
 *
 * Batched and FAIL-SOFT: events queue in memory and flush shortly after being recorded. A failed
 * POST leaves them queued for the next flush, and nothing here blocks gameplay.
 */
object OptimizeEvents {

    /**
     * With SupervisorJob, a failed flush coroutine does not cancel the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val lock = Any()
    private val queue = ArrayDeque<JSONObject>()
    private var flushJob: Job? = null

    /**
     * Build one event record. Fields of [extra] are added unless the record already has them.
     */
    fun event(
        name: String,
        game: JSONObject,
        profile: OptimizeProfile?,
        verdictClass: String?,
        cardKind: String?,
        rungId: String?,
        rulesVersion: String?,
        clientTs: Long,
        unverified: Boolean,
        extra: JSONObject?,
    ): JSONObject = JSONObject().apply {
        put("event", name)
        put("game", game)
        // Absent values are written as explicit JSON null, so every record carries these keys.
        put("profile", profile?.wireId ?: JSONObject.NULL)
        put("class", verdictClass ?: JSONObject.NULL)
        put("card_kind", cardKind ?: JSONObject.NULL)
        put("rung_id", rungId ?: JSONObject.NULL)
        put("rules_version", rulesVersion ?: JSONObject.NULL)
        // ISO-8601 UTC text, e.g. 0 gives "1970-01-01T00:00:00Z".
        put("client_ts", java.time.Instant.ofEpochMilli(clientTs).toString())
        if (unverified) put("unverified", true)
        // Fields of extra never overwrite the standard fields set above.
        extra?.keys()?.forEach { key -> if (!has(key)) put(key, extra.get(key)) }
    }

    /**
     * Map a per-round result to the wire event name. Results without a mapping give null.
     */
    fun judged(result: String): String? = when (result) {
        "helped" -> "judged_helped"
        "no_change" -> "judged_no_change"
        "worse", "crash" -> "judged_worse"
        else -> null
    }

    /**
     * Build the measurement fields for a judged event from the before/after metrics.
     */
    fun judgedExtra(before: Metrics?, after: Metrics, ratio: Double?): JSONObject =
        JSONObject().apply {
            // Rounds to two decimals, e.g. 1.23456 becomes 123.456, then 123, then 1.23.
            before?.workPerFrame()?.let { put("gpu_work_per_frame_before", Math.round(it * 100) / 100.0) }
            after.workPerFrame()?.let { put("gpu_work_per_frame_after", Math.round(it * 100) / 100.0) }
            after.gpuBusyP95?.let { put("gpu_busy_p95", it.toInt()) }
            after.hotThreadP95?.let { put("hot_thread_p95", it.toInt()) }
            after.fpsCeilingReason?.let { put("fps_ceiling_reason", it) }
            after.hotThreadCoreShare?.let { shares ->
                put("hot_thread_core_share", JSONObject().apply { shares.forEach { put(it.key, it.value.toDouble()) } })
            }
            after.tessellationPipelines?.let { put("tessellation_pipelines", it) }
            ratio?.let { put("gpu_work_scaling", it) }
        }

    /**
     * Queue [event]; flush shortly. Also mirrors the event to PostHog (internal gate).
     * Non-blocking. [device] is resolved once per flush rather than per event.
     */
    fun record(event: JSONObject, device: () -> Any) {
        // Mirroring happens before queueing and does not depend on whether the later POST
        // succeeds.
        mirror(event)
        synchronized(lock) {
            queue.addLast(event)
            // Bound the queue, keeping the most recent events.
            while (queue.size > 200) queue.removeFirst()
            // Only one flush job runs at a time. A new event joins the batch that job will send.
            if (flushJob?.isActive == true) return
            flushJob = scope.launch {
                delay(FLUSH_DELAY_MS)
                // Keep flushing while each POST succeeds and events arrived during the send. A
                // failed POST ends the job with the events still queued, so the next record()
                // starts a new job that retries them.
                while (flush(device)) {
                    if (synchronized(lock) { queue.isEmpty().also { if (it) flushJob = null } }) return@launch
                }
            }
        }
    }

    /**
     * POST the queued batch. Returns true when the POST succeeded; false when there was nothing
     * to send or the POST failed and the events stay queued for the next attempt.
     */
    private suspend fun flush(device: () -> Any): Boolean {
        // Copy the queue under the lock so the network call runs without holding it.
        val batch = synchronized(lock) { queue.toList() }
        if (batch.isEmpty()) return false
        val payload = JSONObject().apply {
            put("schema", 1)
            put("app_version_code", 30)
            put("app_version", "1.4.2")
            // Called once per flush call, so a job that loops several times calls it once per
            // batch.
            put("device", device())
            put("events", JSONArray().apply { batch.forEach { put(it) } })
        }
        if (!OptimizeApi.postEvents(payload)) return false
        synchronized(lock) {
            // Drop exactly what was sent — anything that arrived during the send stays queued.
            val sentThrough = queue.indexOfFirst { it === batch.last() }
            repeat(sentThrough + 1) { queue.removeFirst() }
        }
        return true
    }

    /**
     * \u2605 Mirror one optimize event to PostHog, gated by the usage-analytics preference.
     * Fail-soft: any failure is swallowed so analytics can never break the flow. Event names are
     * prefixed `optimize_` (e.g., `optimize_card_shown`). Property names track the wire fields,
     * except that `class` is sent as `verdict_class`.
     */
    private fun mirror(event: JSONObject) {
        val name = event.optString("event")
        // A missing "event" reads as an empty string, which is not in MIRRORED, so nothing is
        // sent.
        if (name !in MIRRORED) return
        try {
            // The preference is read inside the try, so a failure to read it is also swallowed.
            if (!PrefManager.usageAnalyticsEnabled) return
            val game = event.optJSONObject("game")
            val props = buildMap<String, Any> {
                game?.optStringOrNull("store")?.let { put("game_store", it) }
                game?.optStringOrNull("name")?.let { put("game_name", it) }
                event.optStringOrNull("profile")?.let { put("profile", it) }
                event.optStringOrNull("class")?.let { put("verdict_class", it) }
                event.optStringOrNull("card_kind")?.let { put("card_kind", it) }
                event.optStringOrNull("rung_id")?.let { put("rung_id", it) }
                event.optStringOrNull("rules_version")?.let { put("rules_version", it) }
                if (event.optBoolean("unverified", false)) put("unverified", true)
                for (key in MIRRORED_EXTRA) {
                    val v = event.opt(key)
                    // Skip the JSON null sentinel so only real values reach PostHog.
                    if (v != null && v != JSONObject.NULL) put(key, v)
                }
            }
            PostHog.capture(event = "optimize_$name", properties = props)
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Mirroring $name to PostHog failed")
        }
    }

    /** Events mirrored to PostHog. */
    private val MIRRORED = setOf(
        "card_shown", "card_accepted",
        "judged_helped", "judged_no_change", "judged_worse",
    )

    /** Extra wire fields copied into the PostHog mirror. */
    private val MIRRORED_EXTRA = listOf(
        "gpu_work_per_frame_before", "gpu_work_per_frame_after", "gpu_busy_p95", "hot_thread_p95",
        "fps_ceiling_reason", "tessellation_pipelines", "gpu_work_scaling",
    )

    /** Log tag. */
    private const val TAG = "Optimize"

    // Wait before the first flush so events recorded close together go out in one batch.
    private const val FLUSH_DELAY_MS = 3_000L
}
