package app.jalmetra.service.ubisoft

/** How a Ubisoft game session ended. */
sealed class UbisoftExitOutcome {
    /** Ended with a failing [exitCode]. */
    data class Failed(val exitCode: Int) : UbisoftExitOutcome()

    /** The service no longer accepted the ticket. */
    data object SessionRejected : UbisoftExitOutcome()

    /** The session expired. */
    data object SessionExpired : UbisoftExitOutcome()
}
