// Stand-in for the Wine container engine's settings snapshot (com.caltania.container.ContainerData),
// which is not part of this project: the fields the app reads, as plain values.
package com.caltania.container

/** A copy of a container's settings, edited as a value and applied back to the container. */
data class ContainerData(
    val displayServer: String = "",
    val dxwrapper: String = "",
    val dxwrapperConfig: String = "",
    val executablePath: String = "",
    val emulator: String = "",
    val fexcorePreset: String = "",
    val envVars: String = "",
    val graphicsDriverConfig: String = "",
    val box64Version: String = "",
)
