package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.ui.theme.PluviaTheme
import com.caltania.inputcontrols.Binding
import com.caltania.inputcontrols.BindingCombo
import com.caltania.inputcontrols.ControlElement
import com.caltania.widget.InputControlsView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElementEditorDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun editorChangesReachTheElement() {
        val element = ControlElement(ControlElement.Type.BUTTON, 100f, 200f)
        val view = InputControlsView(ApplicationProvider.getApplicationContext<Context>())
        var saved = 0
        rule.setContent { PluviaTheme { ElementEditorDialog(element, view, onDismiss = {}, onSave = { saved++ }) } }

        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Jump")
        rule.onNodeWithText("circle").performClick()
        rule.onNodeWithText("rect").performClick()
        rule.onNodeWithText("Press").performScrollTo().performClick()
        rule.onNodeWithText("UP").performClick()
        rule.onAllNodesWithText("Apply").onLast().performClick()
        assertEquals(BindingCombo(Binding.KEY_UP), element.getBindingAt(0))

        rule.onNodeWithContentDescription("Save").performClick()
        assertEquals("Jump", element.text)
        assertEquals(ControlElement.Shape.RECT, element.shape)
        assertEquals(1, saved)
    }

    @Test
    fun aSizeResetAndABindingThatAreDiscardedLeaveTheElementAsItWas() {
        val element = ControlElement(ControlElement.Type.BUTTON, 100f, 200f).apply { scale = 2f }
        val view = InputControlsView(ApplicationProvider.getApplicationContext<Context>())
        rule.setContent { PluviaTheme { ElementEditorDialog(element, view, onDismiss = {}, onSave = {}) } }

        rule.onNodeWithText("Size").performScrollTo().performClick()
        rule.onNodeWithText("Reset to 1×").performClick()
        rule.onAllNodesWithText("Apply").onLast().performClick()
        rule.onNodeWithText("Press").performScrollTo().performClick()
        rule.onNodeWithText("UP").performClick()
        rule.onAllNodesWithText("Apply").onLast().performClick()
        rule.onNodeWithContentDescription("Cancel").performClick()
        rule.onNodeWithText("Discard").performClick()

        assertEquals(2f, element.scale)
        assertEquals(BindingCombo(), element.getBindingAt(0))
    }
}
