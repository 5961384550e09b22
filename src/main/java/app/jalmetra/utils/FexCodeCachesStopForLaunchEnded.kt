package app.jalmetra.utils

import kotlinx.coroutines.Job

/** Waits for [running] to finish. Internal to FexCodeCaches. */
internal suspend fun fexCodeCachesStopForLaunchEnded(running: Job) { running.join() }
