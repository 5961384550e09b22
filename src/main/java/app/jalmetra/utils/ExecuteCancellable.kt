package app.jalmetra.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Response

/**
 * Runs this call on the IO dispatcher and hands the response to [block], closing it afterwards.
 * Cancelling the coroutine cancels the call, which also ends a read that is blocked in [block].
 */
suspend fun <T> Call.executeCancellable(block: (Response) -> T): T = coroutineScope {
    val call = this@executeCancellable
    var finished = false
    // Waits beside the request and cancels it only when the coroutine is cancelled first.
    val watcher = launch {
        try {
            awaitCancellation()
        } finally {
            if (!finished) call.cancel()
        }
    }
    try {
        withContext(Dispatchers.IO) { call.execute().use(block) }
    } finally {
        finished = true
        watcher.cancel()
    }
}
