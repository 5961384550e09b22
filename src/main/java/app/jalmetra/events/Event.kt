package app.jalmetra.events

/**
 * Anything sent over the app's event bus ([EventDispatcher]). Listeners register for one
 * concrete event class and receive only events of exactly that class.
 */
interface Event
