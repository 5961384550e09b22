package app.jalmetra.optimize

import kotlinx.coroutines.Job

/** Waits for the given job to finish. */
suspend fun stillAskingJoin(job: Job) {
    // Returns normally even if the job failed or was cancelled.
    job.join()
}
