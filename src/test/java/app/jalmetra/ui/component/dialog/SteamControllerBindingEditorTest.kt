package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.steamcontroller.OutputKind
import app.jalmetra.steamcontroller.ScConfigStore
import app.jalmetra.steamcontroller.ScEditableConfig
import app.jalmetra.steamcontroller.ScEditableSet
import app.jalmetra.ui.theme.PluviaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SteamControllerBindingEditorTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun bindingChosenInThePickerIsSavedAndShownWhenReopened() {
        val open = mutableStateOf(true)
        rule.setContent { PluviaTheme { if (open.value) SteamControllerBindingEditorDialog("game-1", onDismiss = { open.value = false }) } }

        rule.onNodeWithText("Default (Pad A)").performScrollTo().performClick()
        rule.onNodeWithText("Ctrl").performScrollTo().performClick()
        rule.onNodeWithText("W").performScrollTo().performClick()
        rule.onNodeWithText("Apply").performClick()
        rule.waitForIdle()

        val saved = ScConfigStore.load(context, "game-1").sets.single().profile.buttons.getValue("A")
        assertEquals(OutputKind.KEY, saved.kind)
        assertEquals("KEY_W", saved.key)
        assertEquals(setOf("CTRL"), saved.modifiers)

        open.value = false
        rule.waitForIdle()
        open.value = true
        rule.onNodeWithText("Ctrl+W").performScrollTo().assertIsDisplayed()
    }

    @Test
    fun addedActionSetTakesTheFirstFreeId() {
        ScConfigStore.save(context, "game-2", ScEditableConfig(sets = listOf(ScEditableSet("0", "Default"), ScEditableSet("2", "Driving"))))
        rule.setContent { PluviaTheme { SteamControllerBindingEditorDialog("game-2", onDismiss = {}) } }

        rule.onNodeWithText("+ Add").performClick()
        rule.waitForIdle()

        assertEquals(listOf("0", "2", "1"), ScConfigStore.load(context, "game-2").sets.map { it.id })
    }
}
