package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundStoreRowInstallContentTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun rowShowsInstallStateAndInstallingWins() {
        var installing by mutableStateOf(false)
        var installed by mutableStateOf(false)
        rule.setContent { Row { SoundStoreRowInstallContent(installing = installing, installed = installed) } }
        rule.onNodeWithText("Install").assertExists()

        installed = true
        rule.onNodeWithText("Installed").assertExists()

        // installing wins over installed: only the spinner shows
        installing = true
        rule.onNodeWithText("Installed").assertDoesNotExist()
        rule.onNodeWithText("Install").assertDoesNotExist()
    }
}
