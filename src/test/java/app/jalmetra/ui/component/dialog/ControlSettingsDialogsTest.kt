package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.data.TouchGestureConfig
import app.jalmetra.ui.theme.PluviaTheme
import com.caltania.container.Container
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ControlSettingsDialogsTest {
    @get:Rule
    val rule = createComposeRule()

    private val dir = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "containers/xuser-1")

    @Test
    fun touchGestureSettingsAreSavedToTheContainerAndShownAgain() {
        val open = mutableStateOf(true)
        rule.setContent {
            PluviaTheme {
                if (open.value) {
                    val container = Container("1", dir)
                    TouchGestureSettingsDialog(TouchGestureConfig.fromContainer(container), showHtml5Extras = false, onDismiss = {}, onSave = { it.saveTo(container) })
                }
            }
        }
        rule.onNodeWithText("Relative (like a touchpad)").performScrollTo().performClick()
        rule.onNodeWithText("Absolute (cursor under the finger)").performClick()
        rule.onNodeWithContentDescription("Save").performClick()

        assertEquals("absolute", TouchGestureConfig.fromContainer(Container("1", dir)).mouseDragMovementMode)
        open.value = false
        rule.waitForIdle()
        open.value = true
        rule.onNodeWithText("Absolute (cursor under the finger)").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun shooterModeSettingsAreSavedToTheContainerAndShownAgain() {
        val open = mutableStateOf(true)
        rule.setContent {
            PluviaTheme {
                if (open.value) {
                    val container = Container("1", dir)
                    ShooterModeSettingsDialog(ShooterModeConfig.fromContainer(container), 0.6f, onDismiss = {}, onSave = { it.saveTo(container) })
                }
            }
        }
        rule.onNodeWithText("Look joystick").assertDoesNotExist()
        rule.onNodeWithText("Mouse").performScrollTo().performClick()
        rule.onNodeWithText("Gamepad right stick").performClick()
        rule.onNodeWithContentDescription("Save").performClick()

        assertEquals("gamepad_right_stick", ShooterModeConfig.fromContainer(Container("1", dir)).lookType)
        open.value = false
        rule.waitForIdle()
        open.value = true
        rule.onNodeWithText("Look joystick").performScrollTo().assertIsDisplayed()
    }
}
