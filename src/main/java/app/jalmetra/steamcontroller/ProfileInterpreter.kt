package app.jalmetra.steamcontroller

/**
 * Runs a [ScConfig] on a physical controller. Only the controller's own readings feed it, and a
 * controller is a device this app does not read, so here it holds the config and the shape of its
 * timed events; [ScheduledDueComparator] orders them.
 */
class ProfileInterpreter(val config: ScConfig) {
    /** A timed action (a turbo repeat, a long press, a release) due at [dueMs]. */
    class Scheduled(val dueMs: Long, val action: () -> Unit)
}
