package app.jalmetra.events

import app.jalmetra.ui.model.SetBootingSplashTextAdapter
import org.junit.Assert.assertEquals
import org.junit.Test

class EventDispatcherTest {
    @Test
    fun registeredAdapterGetsItsEventsUntilUnregistered() {
        val events = EventDispatcher()
        val texts = mutableListOf<String>()
        val adapter = SetBootingSplashTextAdapter { texts += it.text }
        events.on<AndroidEvent.SetBootingSplashText, Unit>(adapter)

        events.emit(AndroidEvent.SetBootingSplashText("one"))
        // Another event class never reaches it (the adapter's cast would throw).
        events.emit(AndroidEvent.ClearBootingSplash)
        events.off<AndroidEvent.SetBootingSplashText, Unit>(adapter)
        events.emit(AndroidEvent.SetBootingSplashText("two"))

        assertEquals(listOf("one"), texts)
    }

    @Test
    fun onceListenerRunsOnlyForTheNextEvent() {
        val events = EventDispatcher()
        var calls = 0
        events.once<SteamEvent.Connected, Unit> { calls++ }

        events.emit(SteamEvent.Connected)
        events.emit(SteamEvent.Connected)

        assertEquals(1, calls)
    }
}
