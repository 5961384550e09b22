package app.jalmetra.html5.profile

import kotlinx.serialization.Serializable

/**
 * Pack-declared input mode.
 *
 * Defaults to "pointer-with-tap-detection".
 */
@Serializable
data class InputSpec(
    val mode: String = "pointer-with-tap-detection",
)
