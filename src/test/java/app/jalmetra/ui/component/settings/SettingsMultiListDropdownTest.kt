package app.jalmetra.ui.component.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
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
class SettingsMultiListDropdownTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun selectsAndClearsItems() {
        var values by mutableStateOf(emptyList<Int>())
        rule.setContent {
            PluviaTheme {
                SettingsMultiListDropdown(
                    values = values,
                    items = listOf("Vulkan", "OpenGL", "DXVK"),
                    emptyText = "None",
                    onItemSelected = { index -> values = if (index in values) values - index else values + index },
                    title = { Text("Renderers") },
                )
            }
        }
        rule.onNodeWithText("None").assertExists()

        rule.onNodeWithText("Renderers").performClick()
        val boxes = rule.onAllNodes(isToggleable())
        boxes.assertCountEquals(3)
        boxes[1].performClick()
        boxes[2].performClick()
        // The menu stays open, so several items are toggled in one visit.
        boxes[1].assertIsOn()
        boxes[2].assertIsOn()
        boxes[0].assertIsOff()
        rule.onNodeWithText("OpenGL, DXVK").assertExists()

        boxes[1].performClick()
        boxes[1].assertIsOff()
        assertEquals(listOf(2), values)
        rule.onNodeWithText("OpenGL, DXVK").assertDoesNotExist()
    }
}
