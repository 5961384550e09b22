package app.jalmetra.api

import com.caltania.container.ContainerData

/**
 * The container settings that suggestions name, by their [ContainerData] field names, and which
 * of them a suggestion may change.
 */
object SuggestionConfigKeys {

    /**
     * The settings a suggestion may change, as the container takes them back. envVars and the
     * key=value settings ([SupportSuggestion.KV_PARENTS]) are changed one entry at a time.
     */
    val APPLICABLE_CONFIG_KEYS: Set<String> = setOf(
        "dxwrapper",
        "dxwrapperConfig",
        "graphicsDriverConfig",
        "envVars",
    )

    /** The text of the setting [key] in [data], or null when no setting has that name. */
    fun configValueOf(data: ContainerData, key: String): String? = when (key) {
        "displayServer" -> data.displayServer
        "dxwrapper" -> data.dxwrapper
        "dxwrapperConfig" -> data.dxwrapperConfig
        "executablePath" -> data.executablePath
        "emulator" -> data.emulator
        "fexcorePreset" -> data.fexcorePreset
        "envVars" -> data.envVars
        "graphicsDriverConfig" -> data.graphicsDriverConfig
        "box64Version" -> data.box64Version
        else -> null
    }
}
