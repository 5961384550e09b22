package app.jalmetra.display

import com.caltania.container.Container

import java.io.File

/** The gamescope con-vars that [GamescopeCommandQueue] sends, by their command [id]. */
enum class GamescopeConVar(val id: String) {
    SCALING_FILTER("scaling_filter"),
    SCALING_SHARPNESS("scaling_sharpness"),
    SET_LOOK("set_look"),
    BACKEND_SET_DIRTY("backend_set_dirty"),
}

/** The display values a compositor session starts with (null: the compositor's own default). */
class GamescopeState(
    val filter: GamescopeScalingFilter?,
    val sharpness: Int?,
    val look: GamescopeLook?,
    val scaler: GamescopeScalingMode?,
)

/** Where the gamescope payload lives and how menu values become its command arguments. */
object GamescopeSettings {
    /** The installed gamescope payload (its bin/, lib/ and looks). */
    fun gamescopeDir(filesDir: File): File = File(filesDir, "gamescope")

    /** The menu's sharpness 0..5 (5 sharpest) as gamescope's 0..20, where 0 is the sharpest. */
    fun sharpnessRawValue(sharpness: Int): Int = (5 - sharpness.coerceIn(0, 5)) * 4

    /** The display values saved in [container] by the quick menu's gamescope tab. */
    fun state(container: Container): GamescopeState = GamescopeState(
        GamescopeScalingFilter.fromId(container.getExtra("gamescopeScalingFilter", "")),
        container.getExtra("gamescopeScalingSharpness", "").toIntOrNull()?.coerceIn(0, 5),
        container.getExtra("gamescopeLook", "").takeIf { it.isNotEmpty() }?.let(GamescopeLook::fromId),
        GamescopeScalingMode.fromId(container.getExtra("gamescopeScalingMode", "")),
    )

    /** The LUT file of [look] in the payload. */
    fun lutPath(gamescopeDir: File, look: GamescopeLook): String = File(gamescopeDir, "looks/${look.lutFileName}").path
}
