/*
 * Result of waiting for a callback: a received value, possibly null, or cancellation.
 */
package app.jalmetra.ui.component.dialog

sealed interface CallbackWaitResult {
    data class Received(val value: Any?) : CallbackWaitResult

    data object Cancelled : CallbackWaitResult
}
