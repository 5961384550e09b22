package app.jalmetra.launch

import android.app.Activity
import androidx.compose.runtime.Composable

/**
 * Launch readiness checks; currently always reports ready and resolves immediately.
 */
object LaunchReadiness {
    val pending: Boolean get() = false

    suspend fun refresh() = Unit

    /**
     * Returns true without using activity.
     */
    suspend fun resolve(activity: Activity): Boolean = true

    @Composable
    fun Prompt(activity: Activity, onResolved: () -> Unit) {
        // Runs during composition and draws nothing, so onResolved fires on every recomposition.
        onResolved()
    }
}
