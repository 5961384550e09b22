package app.jalmetra.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds a one-shot skip action offered by its current owner. The action clears
 * itself when invoked, and the owner can withdraw it.
 */
object LaunchSkip {
    private val current = MutableStateFlow<(() -> Unit)?>(null)
    val action: StateFlow<(() -> Unit)?> = current

    private var owner: Any? = null

    fun offer(owner: Any, onSkip: () -> Unit) {
        val once = object : () -> Unit {
            override fun invoke() {
                // Only the wrapper that is still current clears itself and runs onSkip, so a
                // second call, or a call after a newer offer or a withdraw, does nothing.
                if (current.compareAndSet(this, null)) onSkip()
            }
        }
        synchronized(this) {
            this.owner = owner
            current.value = once
        }
    }

    fun withdraw(owner: Any) {
        synchronized(this) {
            // Identity check so an earlier owner cannot clear an action a newer owner has offered.
            if (this.owner === owner) {
                this.owner = null
                current.value = null
            }
        }
    }
}
