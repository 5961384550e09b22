package app.jalmetra.theme.sound

/** Installed pack summary for list UI. */
data class InstalledSoundPack(
    val id: String,
    val name: String,
    val author: String?,
    val version: String?,
    val description: String?,
    val isMusic: Boolean,
    val soundCount: Int,
)
