package app.jalmetra.optimize

import java.util.concurrent.CancellationException
import org.json.JSONObject
import timber.log.Timber

/**
 * Builds and records one Optimize event. A failure to record is logged and swallowed; only
 * cancellation propagates. A null [rulesVersion] falls back to the app's rules version.
 */
internal fun recordOptimizeEvent(
    name: String,
    appId: String,
    profile: OptimizeProfile?,
    cls: String?,
    cardKind: String?,
    rungId: String?,
    rulesVersion: String?,
    now: Long,
    unverified: Boolean,
    extra: JSONObject?,
) {
    try {
        // The device is passed as a lambda, so eventDevice is evaluated only if record calls it.
        OptimizeEvents.record(
            OptimizeEvents.event(
                name = name,
                game = OptimizeController.gameJson(appId),
                profile = profile,
                verdictClass = cls,
                cardKind = cardKind,
                rungId = rungId,
                rulesVersion = rulesVersion ?: OptimizeController.appRulesVersion(),
                clientTs = now,
                unverified = unverified,
                extra = extra,
            ),
        ) { OptimizeController.eventDevice() }
    } catch (e: CancellationException) {
        // Rethrown so cancellation still stops the caller; any other failure only logs a warning,
        // so recording never fails the action around it.
        throw e
    } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Optimize: recording $name failed")
    }
}
