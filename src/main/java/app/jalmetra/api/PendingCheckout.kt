package app.jalmetra.api

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.billing.Membership
import app.jalmetra.ui.util.SnackbarManager
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Holds the sign-in codes in memory and in saved settings while they wait.
 */
object PendingCheckout {
    private const val TAG = "PendingCheckout"

    /** One waiting sign-in and the time its codes run out, according to this device's clock. */
    data class Entry(val start: AccountApi.DeviceStart, val deadline: Long)

    /** Most waiting codes kept at once. */
    private const val MAX_PENDING = 3

    // Newest last. Entries are matched by device code.
    val pending = mutableStateOf<List<Entry>>(emptyList())

    /** True after pending entries from saved settings are ready to show. */
    val loaded = mutableStateOf(false)

    /**
     * SupervisorJob keeps one failing watcher from cancelling the others or the scope. The work
     * runs on the main dispatcher, and only the settings read moves to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var appContext: Context

    // One poll job per device code. We cancel them when sign-in succeeds.
    private val jobs = mutableMapOf<String, Job>()

    /** Restores the stored codes that have not run out yet and resumes watching them. */
    fun init(context: Context) {
        appContext = context.applicationContext
        scope.launch {
            try {
                // Read the clock once before loading.
                val now = System.currentTimeMillis()
                val saved = withContext(Dispatchers.IO) { load() }
                if (saved.isEmpty()) return@launch
                // An entry whose deadline equals the current time counts as run out.
                val restored = saved.filter { it.deadline > now }
                // Never bring codes back over a signed-in session. In that case, or when every
                // stored code has run out, only the in-memory list is written back.
                if (restored.isEmpty() || AccountApi.loadSignedInState()) {
                    // Writing memory back also clears expired or skipped entries from settings.
                    replace(pending.value)
                    return@launch
                }
                // Entries already in memory win over stored ones.
                val handedOff = pending.value
                val fresh = restored.filterNot { entry -> handedOff.any { it.start.deviceCode == entry.start.deviceCode } }
                // In-memory entries are placed last, so trimming drops stored ones first. Two
                // fresh plus two in memory keeps the newer fresh one and both in-memory ones.
                replace((fresh + handedOff).takeLast(MAX_PENDING))
                // Store and memory now agree, so it is safe to start the watchers.
                pending.value.filter { it in fresh }.forEach { watch(it) }
            } finally {
                // Mark as loaded even if settings cannot be read.
                loaded.value = true
            }
        }
    }

    /** Most recent sign-in, which may still be waiting for approval. */
    fun latest(): AccountApi.DeviceStart? = pending.value.lastOrNull()?.start

    /** True while any code with this device code is still waiting. */
    fun isPending(deviceCode: String): Boolean = pending.value.any { it.start.deviceCode == deviceCode }

    /** Records a new sign-in and starts watching for its approval. */
    fun begin(start: AccountApi.DeviceStart) {
        // The deadline uses the wall clock. With expiresIn 600 it is now + 600_000 ms, and zero or
        // negative values give 1 s.
        val deadline = System.currentTimeMillis() + start.expiresIn.coerceAtLeast(1) * 1_000L
        val entry = Entry(start, deadline)
        // Oldest first. Keep room for the new entry.
        val kept = pending.value.takeLast(MAX_PENDING - 1)
        // The evicted codes are no longer tracked, so stop polling them.
        pending.value.dropLast(kept.size).forEach { jobs.remove(it.start.deviceCode)?.cancel() }
        // Store the new list before the watcher starts.
        scope.launch { replace(kept + entry) }
        watch(entry)
    }

    /** Keeps polling the approval for one sign-in. */
    private fun watch(entry: Entry) {
        val deviceCode = entry.start.deviceCode
        // Watching the same device code again replaces its earlier poller, so there is at most one
        // per code.
        jobs.remove(deviceCode)?.cancel()
        jobs[deviceCode] = scope.launch {
            // An interval of 0 or less still waits 1 s between polls.
            var delaySeconds = entry.start.interval.coerceAtLeast(1).toLong()
            var signedIn: AccountApi.PollResult.SignedIn? = null
            // Wait first, then poll, until the code's deadline passes.
            while (System.currentTimeMillis() < entry.deadline) {
                delay(delaySeconds * 1_000L)
                if (PrefManager.jalmeTraSignedIn.value) break
                // With a 5 s wait, SlowDown(120) is clamped to 60 and gives 60, and SlowDown(null)
                // gives 7. A non-4xx failure doubles the wait up to the cap: 5, 10, 20, 40, 60.
                when (val result = AccountApi.pollDeviceSignIn(deviceCode)) {
                    is AccountApi.PollResult.SignedIn -> { signedIn = result; break }
                    AccountApi.PollResult.Pending -> Unit
                    is AccountApi.PollResult.SlowDown ->
                        // The server may ask for a longer wait.
                        delaySeconds = result.retryAfterSeconds?.let { max(delaySeconds, it.coerceIn(1L, 60L)) }
                            ?: (delaySeconds + 2)
                    // The code ran out. Another poll changes nothing.
                    AccountApi.PollResult.Expired -> break
                    // Client errors end polling; other failures back off.
                    is AccountApi.PollResult.Failure -> if (result.code in 400..499) break
                        else delaySeconds = (delaySeconds * 2).coerceAtMost(60L)
                }
            }
            // Reached without a result when the deadline passes, the code expires, a 4xx comes
            // back or another session is already signed in. Only this code is dropped.
            if (signedIn == null) {
                jobs.remove(deviceCode)
                // Expired codes should not survive until the next app launch.
                replace(pending.value.filterNot { it.start.deviceCode == deviceCode })
                return@launch
            }
            // Stop the other watchers. They would otherwise keep hitting
            // the backend for codes that can no longer succeed.
            jobs.remove(deviceCode)
            // This job was taken out of the map first, so cancelling the rest never cancels the
            // coroutine that still has to show the snackbar.
            jobs.values.forEach { it.cancel() }
            jobs.clear()
            replace(emptyList())

            // Use the account from the sign-in result, or fetch it if missing.
            val account = signedIn.account
                ?: AccountApi.fetchAccount().let { result -> if (result is ApiResult.Success) result.data else null }
            val paidThroughACheckout = Membership.isPaidTier(account?.tier)

            SnackbarManager.show(
                appContext.getString(
                    if (paidThroughACheckout) R.string.support_plan_active else R.string.jalmetra_sign_in_success
                )
            )
        }
    }

    /**
     * Memory is updated before storing, so a storage failure leaves the shown list intact. An
     * empty list is stored as an empty string, which load reads back as no entries.
     */
    private suspend fun replace(entries: List<Entry>) {
        pending.value = entries
        try {
            val arr = JSONArray()
            entries.forEach { entry ->
                arr.put(
                    JSONObject()
                        .put("device_code", entry.start.deviceCode)
                        .put("user_code", entry.start.userCode)
                        .put("verification_url", entry.start.verificationUrl)
                        .put("expires_in", entry.start.expiresIn)
                        .put("interval", entry.start.interval)
                        .put("deadline", entry.deadline)
                )
            }
            PrefManager.savePendingCheckouts(if (entries.isEmpty()) "" else arr.toString())
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Could not store the waiting checkout codes")
        }
    }

    /**
     * One malformed entry or missing field throws, and the whole saved list is discarded.
     */
    private fun load(): List<Entry> = try {
        val raw = PrefManager.pendingCheckouts
        if (raw.isEmpty()) {
            emptyList()
        } else {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Entry(
                    start = AccountApi.DeviceStart(
                        deviceCode = o.getString("device_code"),
                        userCode = o.getString("user_code"),
                        verificationUrl = o.getString("verification_url"),
                        expiresIn = o.getInt("expires_in"),
                        interval = o.getInt("interval"),
                    ),
                    deadline = o.getLong("deadline"),
                )
            }
        }
    } catch (e: Exception) {
        Timber.tag(TAG).w(e, "Could not read the waiting checkout codes")
        emptyList()
    }
}
