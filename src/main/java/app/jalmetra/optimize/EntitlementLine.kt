/*
 * Closed set of entitlement display cases, each holding only the counts its case needs.
 */
package app.jalmetra.optimize

sealed class EntitlementLine {
    data object Unlimited : EntitlementLine()
    data class Monthly(val used: Int, val limit: Int, val resetsAt: Long?) : EntitlementLine() {
        /**
         * Uses >= so a count past the limit, such as 6 of 5, still reads as used up.
         */
        val usedUp get() = used >= limit
    }
    data class Trial(val used: Int, val limit: Int) : EntitlementLine()
    data class Offer(val limit: Int) : EntitlementLine()
    data class Exhausted(val limit: Int) : EntitlementLine()
}
