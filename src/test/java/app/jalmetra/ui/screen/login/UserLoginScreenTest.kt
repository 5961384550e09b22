package app.jalmetra.ui.screen.login

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

import app.jalmetra.service.SteamService
import app.jalmetra.service.SteamStubHost

import java.io.File

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** The sign-in screen against the Steam stand-in, through the Steam service the app runs. */
@RunWith(RobolectricTestRunner::class)
class UserLoginScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private lateinit var host: SteamStubHost
    private var service: ServiceController<SteamService>? = null
    private var signedIn = false

    @Before
    fun setUp() {
        host = SteamStubHost()
        host.file("account.properties", "name=gabe\npassword=secret\nguard=K7Q2P\n")
        service = Robolectric.buildService(SteamService::class.java).create()
        rule.setContent { UserLoginScreen(onSignedIn = { signedIn = true }, onBack = {}) }
        waitForText("Account name")
    }

    @After
    fun tearDown() {
        service?.destroy()
        host.stop()
        host.folder.deleteRecursively()
    }

    // Robolectric's main looper runs only while the rule idles, so each check idles first.
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) {
        rule.waitForIdle()
        condition()
    }

    private fun waitForText(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun signInButton() = rule.onNode(hasText("Sign in") and hasClickAction())

    @Test
    fun anEmptyAccountNameIsRefusedWithoutSigningIn() {
        rule.onNodeWithText("Password").performTextInput("secret")
        signInButton().performClick()
        waitForText("Enter your account name and password")
        assertFalse(File(host.folder, "tokens.txt").exists())
    }

    @Test
    fun aNameAndPasswordSignInThroughSteamAndAskForTheSteamGuardCode() {
        rule.onNodeWithText("Account name").performTextInput("gabe")
        rule.onNodeWithText("Password").performTextInput("secret")
        signInButton().performClick()
        waitForText("Steam Guard code sent to your e-mail")
        rule.onNodeWithText("Steam Guard code").performTextInput("K7Q2P")
        signInButton().performClick()
        until { signedIn }
    }
}
