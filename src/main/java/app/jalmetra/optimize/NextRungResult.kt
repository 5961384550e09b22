package app.jalmetra.optimize

/**
 * Outcome of a next-rung request: an answer from the server, a signed-out
 * state, or a failure.
 */
sealed class NextRungResult {
    /**
     * Only Answered carries a response; SignedOut and Failed carry nothing.
     */
    data class Answered(val response: NextRungResponse) : NextRungResult()
    data object SignedOut : NextRungResult()
    data object Failed : NextRungResult()
}
