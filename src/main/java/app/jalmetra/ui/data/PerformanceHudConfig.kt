package app.jalmetra.ui.data

/** Which readings the in-game performance HUD shows; the quick menu's HUD tab toggles each. */
data class PerformanceHudConfig(
    val showFps: Boolean = true,
    val showCpu: Boolean = true,
    val showGpu: Boolean = true,
    val showBattery: Boolean = false,
)
