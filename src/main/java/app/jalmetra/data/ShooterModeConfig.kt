package app.jalmetra.data

import com.caltania.container.Container
import kotlinx.serialization.Serializable

/**
 * A container's shooter mode: how the left screen zone moves ([movementType]) and the right one
 * looks ([lookType]), the mouse-look and on-screen joystick tuning, and the outer-ring sprint.
 * A null [joystickOpacity] follows the on-screen controls' own opacity.
 */
@Serializable
data class ShooterModeConfig(
    val movementType: String = "wasd",
    val lookType: String = "mouse",
    val movementZoneSplit: Float = 0.5f,
    val tapForward: Boolean = true,
    val buttonLookThroughEnabled: Boolean = true,
    val defaultButtonLookThroughEnabled: Boolean = true,
    val invertX: Boolean = false,
    val invertY: Boolean = false,
    val invertLookY: Boolean = false,
    val lookSensitivityX: Float = 1f,
    val lookSensitivityY: Float = 1f,
    val lookSmoothing: Float = 0f,
    val lookDeadzone: Float = 0f,
    val mouseAccelerationEnabled: Boolean = false,
    val mouseAccelerationIntensity: Float = 0.5f,
    val mouseAccelerationCurve: Float = 1.5f,
    val mouseAccelerationStrength: Float = 1f,
    val mouseAccelerationMaxMultiplier: Float = 2f,
    val joystickOpacity: Float? = null,
    val movementJoystickSize: Float = 1f,
    val movementJoystickBehavior: String = "floating",
    val movementJoystickDeadzone: Float = 0.1f,
    val movementStickSensitivity: Float = 1f,
    val lookJoystickSize: Float = 1f,
    val lookJoystickBehavior: String = "floating",
    val lookJoystickDeadzone: Float = 0.1f,
    val lookStickSensitivity: Float = 1f,
    val outerRingSprintEnabled: Boolean = false,
    val outerRingSprintThreshold: Float = 0.85f,
    val outerRingSprintPressMode: Boolean = false,
    val sprintBinding: String = "shift",
    val showRuntimeToggle: Boolean = true,
) {
    /** Stores this config in [container]'s config. */
    fun saveTo(container: Container) {
        container.putExtra(EXTRA, settingsJson.encodeToString(serializer(), this))
        container.saveData()
    }

    companion object {
        private const val EXTRA = "shooterModeConfig"
        val MOVEMENT_TYPES = listOf("wasd", "arrow_keys", "gamepad_left_stick")
        val LOOK_TYPES = listOf("mouse", "gamepad_right_stick")
        val JOYSTICK_BEHAVIORS = listOf("fixed", "floating", "dynamic")
        val SPRINT_BINDINGS = listOf("shift", "ctrl", "alt", "gamepad_l3")

        /** [container]'s stored config, or the defaults when it has none. */
        fun fromContainer(container: Container): ShooterModeConfig =
            runCatching { settingsJson.decodeFromString(serializer(), container.getExtra(EXTRA)) }.getOrDefault(ShooterModeConfig())
    }
}
