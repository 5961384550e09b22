package app.jalmetra.optimize

import org.json.JSONObject

/**
 * The result of applying a set of levers.
 *
 *  - [Applied] — levers were applied.
 *  - [NoOp] — nothing was applied.
 *  - [Deferred] — applying was put off, with a reason.
 *  - [Failed] — applying failed at a given lever.
 */
sealed class ApplyOutcome {
    /**
     * @param detail extra detail to surface, or null when there is none.
     */
    data class Applied(
        val levers: List<JSONObject>,
        val appliedOps: Int,
        val skippedOps: Int,
        val detail: JSONObject?,
    ) : ApplyOutcome()

    /**
     * Unlike Applied, carries no lever list; skippedOps and missingFiles are the counts reported
     * when nothing was applied.
     */
    data class NoOp(
        val skippedOps: Int,
        val missingFiles: Int,
        val detail: JSONObject?,
    ) : ApplyOutcome()

    data class Deferred(val reason: String) : ApplyOutcome()

    /**
     * failedIndex names the failing lever and leversOk is a separate count; neither is derived
     * from the other here.
     */
    data class Failed(
        val leversOk: Int,
        val failedIndex: Int,
        val reason: String,
    ) : ApplyOutcome()
}
