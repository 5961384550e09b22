package app.jalmetra.html5.profile

import kotlinx.serialization.Serializable

/**
 * How a game of one engine runs in the WebView: the shims it loads besides the runtime's own
 * ([shims], and the engine's pack shim placed per [packShimPlacement]), whether the gamepad's
 * keyboard echo is suppressed, the desktop user agent, the OPFS worker shim, and the on-screen
 * controls [overlay] with its input mode (none for a game played with the pointer alone).
 */
@Serializable
data class EngineProfile(
    val engine: String? = null,
    val shims: List<String> = emptyList(),
    val suppressGamepadKbdEcho: Boolean = true,
    val desktopUaSpoof: Boolean = false,
    val packShimPlacement: PackShimPlacement? = null,
    val workerShim: Boolean = false,
    val overlay: InputSpec? = null,
) {
    companion object {
        /** The profile for [engine] (an engine id such as "pack:gms"); null for a plain web game. */
        fun of(engine: String?): EngineProfile? = when (engine) {
            null -> null
            "pack:electron" -> EngineProfile(engine, shims = listOf("electron"), desktopUaSpoof = true)
            // Construct's exports keep their saves in OPFS, which its worker reaches through the shim.
            "pack:c3" -> EngineProfile(engine, workerShim = true, overlay = InputSpec())
            else -> EngineProfile(engine, overlay = InputSpec())
        }
    }
}

/** The overrides one game's patch entry makes. */
@Serializable
data class PatchOverrides(
    val shims: List<String> = emptyList(),
)
