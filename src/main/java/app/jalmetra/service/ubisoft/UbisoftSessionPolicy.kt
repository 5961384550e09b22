/*
 * Decides how to keep Ubisoft credentials usable: steps lists the refresh calls to try from the
 * expiry time and remember-me ticket, and afterFailedRefresh picks a verdict from which of those
 * calls was rejected.
 */
package app.jalmetra.service.ubisoft

object UbisoftSessionPolicy {

    // 30 minutes
    private const val REFRESH_SKEW_MS = 1_800_000L

    fun isFresh(now: Long, creds: UbisoftCredentials): Boolean = creds.expiresAt - now >= REFRESH_SKEW_MS

    fun steps(now: Long, creds: UbisoftCredentials): List<Step> = when {
        isFresh(now, creds) -> emptyList()
        // The credentials are still valid but have under 30 minutes left, say 10. Extend first,
        // then renew when a ticket exists; once they have expired, only renewal can help.
        now < creds.expiresAt -> listOfNotNull(
            Step.EXTEND,
            Step.RENEW.takeIf { creds.rememberMeTicket.isNotEmpty() },
        )
        creds.rememberMeTicket.isNotEmpty() -> listOf(Step.RENEW)
        else -> emptyList()
    }

    fun afterFailedRefresh(
        now: Long,
        creds: UbisoftCredentials,
        extendRejected: Boolean,
        renewRejected: Boolean,
    ): Verdict = when {
        (extendRejected && creds.rememberMeTicket.isEmpty()) || renewRejected -> Verdict.SIGN_IN_AGAIN
        extendRejected -> Verdict.UNAVAILABLE
        now < creds.expiresAt -> Verdict.USE_EXISTING
        creds.rememberMeTicket.isEmpty() -> Verdict.SIGN_IN_AGAIN
        else -> Verdict.UNAVAILABLE
    }

    enum class Step { EXTEND, RENEW }

    enum class Verdict { USE_EXISTING, SIGN_IN_AGAIN, UNAVAILABLE }
}
