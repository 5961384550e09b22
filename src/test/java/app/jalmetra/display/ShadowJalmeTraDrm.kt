package app.jalmetra.display

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the native compositor library (`jalmetra_drm`) behind [JalmeTraDrm], which is a
 * device's renderer and not part of this project. Robolectric loads it in the library's place (see
 * robolectric.properties): the display advertises no optional feature, and each gamescope command
 * is taken and kept in [commands]; the other native calls do nothing.
 */
@Implements(JalmeTraDrm::class)
class ShadowJalmeTraDrm {
    companion object {
        /** The gamescope commands sent since the process started. */
        val commands = mutableListOf<String>()

        @JvmStatic
        @Implementation
        fun nativeDisplayInfo(): String = ""

        @JvmStatic
        @Implementation
        fun nativeGamescopeCommand(command: String): Int {
            commands += command
            return 0
        }
    }
}
