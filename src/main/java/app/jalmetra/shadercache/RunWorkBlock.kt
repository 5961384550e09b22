package app.jalmetra.shadercache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

// Starts [block] as an async job in this scope.
internal fun <T> CoroutineScope.runWorkBlock(block: suspend () -> T): Deferred<T> = async { block() }
