package app.jalmetra.utils

import java.util.concurrent.CancellationException
import timber.log.Timber

object WinComponentInstall {

    /**
     * Attempts a wincomponent install. Returns true when the install ran,
     * false when it was unavailable (threw) or placed no files; the component
     * then stays on Wine's builtin DLL. Cancellation propagates.
     */
    suspend fun attempt(
        componentId: String,
        install: suspend () -> Boolean,
    ): Boolean {
        return try {
            val installed = install()
            if (!installed) {
                Timber.w("Wincomponent $componentId placed no files, keeping Wine builtins")
            }
            installed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "Wincomponent $componentId is unavailable (${e.message}), keeping Wine builtins")
            false
        }
    }

    /**
     * Recomputes the wincomponents string from what was actually installed:
     * components in [failed] are dropped, unless [previous] carries a
     * different value for them, in which case that previous value is restored.
     */
    fun appliedValue(requested: String, previous: String, failed: Set<String>): String {
        // Returns requested untouched, blank entries included.
        if (failed.isEmpty()) return requested
        val restores = previous.split(",")
            .filter { it.isNotBlank() }
            .associate { it.substringBefore("=") to it.substringAfter("=", "") }
        return requested.split(",")
            .filter { it.isNotBlank() }
            .mapNotNull { value ->
                val name = value.substringBefore("=")
                val restoreValue = restores[name]
                when {
                    name !in failed -> value
                    // Example: requested "a=2,b=1", previous "a=1", failed {a} gives "a=1,b=1". If
                    // previous were "a=2", a is dropped, giving "b=1".
                    restoreValue != null && restoreValue != value.substringAfter("=", "") -> "$name=$restoreValue"
                    else -> null
                }
            }
            .joinToString(",")
    }
}
