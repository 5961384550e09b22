package app.jalmetra.theme.sound

/**
 * The user's sound choices: interface sounds on/off with their volume and pack, menu music
 * on/off with its volume and pack. A null pack id means no pack, so that slot stays silent.
 */
data class SoundSettings(
    val enabled: Boolean = true,
    val volume: Float = 1f,
    val activePackId: String? = null,
    val musicEnabled: Boolean = true,
    val musicVolume: Float = 0.5f,
    val activeMusicPackId: String? = null,
)
