package app.jalmetra.theme.sound

/** Where an installed sound pack came from: its theme store id and version, or neither for an import. */
data class SoundPackOrigin(
    val storeId: String? = null,
    val storeVersion: String? = null,
)
