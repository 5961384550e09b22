package app.jalmetra.utils

import kotlinx.coroutines.Deferred

/** Waits for [running] to finish. Internal to FexCodeCaches. */
internal suspend fun fexCodeCachesCompileJoin9(running: Deferred<*>) { running.join() }
