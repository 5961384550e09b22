package app.jalmetra.shadercache

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

// Waits on [work] in 250 ms slices so that [shouldStop] is checked
// between slices.
internal suspend fun pollWork(work: Deferred<*>, shouldStop: () -> Boolean) {
    // Timeout ends only the join, not the work, so shouldStop gets rechecked.
    while (work.isActive && !shouldStop()) {
        withTimeoutOrNull(250) { work.join() }
    }
}
