package app.jalmetra.shadercache

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeoutOrNull

// Waits up to [timeoutMs] for [work]. Returns its result if it finished;
// otherwise returns null, cancelling the work first if [cancelOnStop].
internal suspend fun awaitWorkBody(
    timeoutMs: Long,
    work: Deferred<*>,
    cancelOnStop: Boolean,
    shouldStop: () -> Boolean,
): Any? {
    withTimeoutOrNull(timeoutMs) { pollWork(work, shouldStop) }
    return if (work.isActive) {
        if (cancelOnStop) work.cancelAndJoin()
        null
    } else {
        // Work is no longer active here, so await returns at once or rethrows the work's failure.
        work.await()
    }
}
