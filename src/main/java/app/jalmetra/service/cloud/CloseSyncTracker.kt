package app.jalmetra.service.cloud

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Job

/**
 * The work that a game's close started (its cloud sync, its shader-cache upload), by the key of
 * that close: each job is kept until it ends, so what a close still runs can be told.
 */
object CloseSyncTracker {
    private val jobs = ConcurrentHashMap<String, MutableSet<Job>>()

    /** Keeps [job] under [key] until it completes. */
    fun track(key: String, job: Job) {
        jobs.compute(key) { _, set -> (set ?: ConcurrentHashMap.newKeySet<Job>()).apply { add(job) } }
        job.invokeOnCompletion {
            jobs.computeIfPresent(key) { _, set ->
                set.remove(job)
                if (set.isEmpty()) null else set
            }
        }
    }
}
