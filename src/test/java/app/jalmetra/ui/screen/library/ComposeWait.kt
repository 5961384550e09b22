package app.jalmetra.ui.screen.library

import androidx.compose.ui.test.junit4.ComposeTestRule

/**
 * Waits until [condition] holds, idling the rule and moving its clock between checks: Robolectric's
 * main looper runs only while the rule idles, the screen's delays follow the rule's clock, and work
 * on other threads (the database, files, the network) goes on meanwhile.
 */
internal fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        waitForIdle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        mainClock.advanceTimeBy(20)
        Thread.sleep(20)
    }
}
