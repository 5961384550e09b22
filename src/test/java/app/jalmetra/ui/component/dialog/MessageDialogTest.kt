package app.jalmetra.ui.component.dialog

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.jalmetra.ui.theme.PluviaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsTitleAndMessageAndReportsBothButtons() {
        var confirmed = 0
        var dismissed = 0
        rule.setContent {
            PluviaTheme {
                MessageDialog(
                    visible = true,
                    onConfirmClick = { confirmed++ },
                    onDismissClick = { dismissed++ },
                    confirmBtnText = "Delete",
                    dismissBtnText = "Keep",
                    title = "Delete this save?",
                    message = "The save cannot be restored.",
                )
            }
        }
        rule.onNodeWithText("Delete this save?").assertIsDisplayed()
        rule.onNodeWithText("The save cannot be restored.").assertIsDisplayed()

        rule.onNodeWithText("Delete").performClick()
        assertEquals(1, confirmed)
        assertEquals(0, dismissed)

        rule.onNodeWithText("Keep").performClick()
        assertEquals(1, dismissed)
    }
}
