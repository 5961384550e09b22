package app.jalmetra.events

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

/**
 * The process-wide event bus. A listener is registered for one event class with [on] or
 * [once] and removed with [off], by the same listener instance. [emit] calls, on the
 * emitting thread, every listener registered for the event's exact class.
 */
class EventDispatcher {
    /** One registration: the listener as given, and whether it is dropped after its first call. */
    @PublishedApi
    internal class Registration(val listener: (Event) -> Any?, val once: Boolean)

    // Copy-on-write lists, so listeners may register or unregister while an emit walks the list.
    private val listeners = ConcurrentHashMap<KClass<out Event>, CopyOnWriteArrayList<Registration>>()

    /** Calls [listener] for every later event of class [E] until it is passed to [off]. */
    inline fun <reified E : Event, R> on(noinline listener: (E) -> R) {
        add(E::class, listener, once = false)
    }

    /** Calls [listener] for the next event of class [E] only. */
    inline fun <reified E : Event, R> once(noinline listener: (E) -> R) {
        add(E::class, listener, once = true)
    }

    /** Removes [listener], the same instance that was given to [on] or [once]. */
    inline fun <reified E : Event, R> off(noinline listener: (E) -> R) {
        remove(E::class, listener)
    }

    @PublishedApi
    @Suppress("UNCHECKED_CAST")
    internal fun add(type: KClass<out Event>, listener: (Nothing) -> Any?, once: Boolean) {
        // Only events of exactly this class reach the list, so the listener's own parameter type
        // always matches.
        listeners.getOrPut(type) { CopyOnWriteArrayList() }
            .add(Registration(listener as (Event) -> Any?, once))
    }

    @PublishedApi
    internal fun remove(type: KClass<out Event>, listener: (Nothing) -> Any?) {
        listeners[type]?.removeAll { it.listener === listener }
    }

    /**
     * Calls the listeners of [event]'s class in registration order and returns their results
     * (e.g. whether a key event was consumed).
     */
    fun emit(event: Event): List<Any?> {
        val registered = listeners[event::class] ?: return emptyList()
        val results = ArrayList<Any?>(registered.size)
        for (registration in registered) {
            // A once-listener is removed before it runs; remove() tells whether another emit took it first.
            if (registration.once && !registered.remove(registration)) continue
            results.add(registration.listener(event))
        }
        return results
    }

    /** [emit] for callers that need no results (and for Java). */
    fun emitJava(event: Event) {
        emit(event)
    }
}
