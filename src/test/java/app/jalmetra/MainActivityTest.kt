package app.jalmetra

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider

import app.jalmetra.events.AndroidEvent
import app.jalmetra.ui.model.MainViewModel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun viewModel(): MainViewModel = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Test
    fun startsOnSignInWithoutAnAccountOverHome() {
        rule.onNodeWithText("Connecting to Steam…").assertIsDisplayed()
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Jalmetra").assertIsDisplayed()
    }

    @Test
    fun unknownAppIdIsReportedAndLaunchesNothing() {
        rule.runOnIdle { viewModel().launchApp(rule.activity, "NOSUCHSTORE_1") }
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText("No game with the id NOSUCHSTORE_1 to launch").fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse(viewModel().state.value.showBootingSplash)
    }

    @Test
    fun busEventsReachTheViewModelThroughItsAdapters() {
        rule.runOnIdle { PluviaApp.events.emit(AndroidEvent.SetBootingSplashText("Preparing container")) }
        rule.runOnIdle { assertEquals("Preparing container", viewModel().state.value.bootingSplashText) }
        rule.runOnIdle { PluviaApp.events.emit(AndroidEvent.ClearBootingSplash) }
        rule.runOnIdle { assertFalse(viewModel().state.value.showBootingSplash) }
    }
}
