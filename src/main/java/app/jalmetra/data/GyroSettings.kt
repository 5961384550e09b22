package app.jalmetra.data

import com.caltania.container.Container
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A container's phone-gyro settings. [mode] is 0 when the gyro is off, else the output it drives:
 * 1 left stick, 2 right stick, 3 mouse; [lastTarget] is the output chosen last, kept while off.
 * [activationMode]: 0 always, 1 hold, 2 toggle, 3 ratchet; [inputPriority]: 0 combined, 1 stick
 * or touch first; [conversionStyle]: 0 yaw, 1 roll, 2 yaw and roll, 3 player space, 4 world space.
 */
@Serializable
data class GyroSettings(
    val mode: Int = 0,
    val lastTarget: Int = 2,
    val tiltSteeringEnabled: Boolean = false,
    val tiltFullScaleDegrees: Float = 30f,
    val tiltDeadzoneDegrees: Float = 2f,
    val activationMode: Int = 0,
    val inputPriority: Int = 0,
    val conversionStyle: Int = 0,
    val sensitivity: Float = 1f,
    val verticalScale: Float = 1f,
    val steadyingDegreesPerSecond: Float = 0f,
    val smoothingMilliseconds: Float = 0f,
    val stickAntiDeadzone: Float = 0f,
    val invertX: Boolean = false,
    val invertY: Boolean = false,
) {
    /** These settings with every value in its range, and an on gyro driving [lastTarget]. */
    fun normalized(): GyroSettings {
        val target = lastTarget.coerceIn(1, 3)
        val fullScale = tiltFullScaleDegrees.coerceIn(10f, 60f)
        return copy(
            mode = if (mode == 0) 0 else target,
            lastTarget = target,
            tiltFullScaleDegrees = fullScale,
            tiltDeadzoneDegrees = tiltDeadzoneDegrees.coerceIn(0f, minOf(10f, fullScale - 1f)),
            activationMode = activationMode.coerceIn(0, 3),
            inputPriority = inputPriority.coerceIn(0, 1),
            conversionStyle = conversionStyle.coerceIn(0, 4),
            sensitivity = sensitivity.coerceIn(0.1f, 4f),
            verticalScale = verticalScale.coerceIn(0.1f, 2f),
            steadyingDegreesPerSecond = steadyingDegreesPerSecond.coerceIn(0f, 10f),
            smoothingMilliseconds = smoothingMilliseconds.coerceIn(0f, 200f),
            stickAntiDeadzone = stickAntiDeadzone.coerceIn(0f, 0.5f),
        )
    }

    /** Stores these settings in [container]'s config. */
    fun saveTo(container: Container) {
        container.putExtra(EXTRA, settingsJson.encodeToString(serializer(), this))
        container.saveData()
    }

    companion object {
        private const val EXTRA = "gyroSettings"

        /** [container]'s stored settings, or the defaults when it has none. */
        fun fromContainer(container: Container): GyroSettings =
            runCatching { settingsJson.decodeFromString(serializer(), container.getExtra(EXTRA)) }.getOrDefault(GyroSettings())
    }
}

/** How the controls settings are written into a container's extras. */
internal val settingsJson = Json { ignoreUnknownKeys = true }
