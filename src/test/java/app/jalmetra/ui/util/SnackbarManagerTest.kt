package app.jalmetra.ui.util

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnackbarManagerTest {
    @Test
    fun messagesShownBeforeAnyCollectorStillArriveInOrder() = runBlocking {
        SnackbarManager.show("Download finished")
        SnackbarManager.show("Install finished")
        assertEquals(listOf("Download finished", "Install finished"), SnackbarManager.messages.take(2).toList())
    }
}
