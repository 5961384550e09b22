/*
 * Suspends until the given Deferred completes, then returns its value or rethrows its exception.
 */
package app.jalmetra.ui.screen.xserver

import kotlinx.coroutines.Deferred

internal suspend fun <T> awaitFingerprint(fingerprint: Deferred<T>): T = fingerprint.await()
