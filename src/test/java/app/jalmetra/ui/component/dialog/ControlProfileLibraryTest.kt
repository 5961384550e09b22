package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.inputcontrols.ControlProfileSection
import app.jalmetra.inputcontrols.ControlProfileService
import app.jalmetra.ui.theme.PluviaTheme
import com.caltania.container.Container
import com.caltania.inputcontrols.InputControlsManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ControlProfileLibraryTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun chosenSectionsAreAppliedAndTheOthersKept() {
        val container = Container("7", File(context.filesDir, "containers/xuser-7"))
        val manager = InputControlsManager(context)
        ControlProfileService.current(container, manager).apply {
            leftStickDeadzone = 0.4f
            save()
        }
        rule.setContent { PluviaTheme { ControlProfileLibraryDialog(container, onDismiss = {}) } }

        // The built-in gamepad comes first; only its on-screen controls are taken.
        rule.onAllNodesWithText("Sections…")[0].performClick()
        rule.onNodeWithText("Physical controller").performClick()
        rule.onAllNodesWithText("Apply").onLast().performClick()
        rule.waitForIdle()

        val current = ControlProfileService.current(container, InputControlsManager(context))
        assertEquals(4, current.elements.size)
        assertEquals(0.4f, current.leftStickDeadzone)
        assertEquals(mapOf(ControlProfileSection.ON_SCREEN to "builtin:gamepad"), ControlProfileService.appliedSources(Container("7", container.rootDir)))
        rule.onAllNodesWithText("Applied", substring = true).onFirst().assertExists()
    }
}
