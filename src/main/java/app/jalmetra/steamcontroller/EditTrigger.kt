package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

/** A trigger: the gamepad axis its pull drives, and the commands at a soft and at a deep pull. */
@Serializable
data class EditTrigger(
    val axis: TriggerAxis = TriggerAxis.NONE,
    val softPull: EditBinding? = null,
    val deepPull: EditBinding? = null,
)

/** Gyro as the editor sets it: what it drives ([mode] NONE, MOUSE or JOYSTICK), when it is on, and how it responds. */
@Serializable
data class EditGyro(
    val mode: AnalogMode = AnalogMode.NONE,
    val gate: GyroGate = GyroGate.ALWAYS,
    val activation: GyroActivation = GyroActivation.ENABLE,
    val accel: GyroAccel = GyroAccel.OFF,
    val sensitivity: Int = 100,
    val invertY: Boolean = false,
)

/** Pad haptics: on or off, per pad, and the pad travel between detent ticks. */
@Serializable
data class EditHaptics(
    val enabled: Boolean = true,
    val left: Boolean = true,
    val right: Boolean = true,
    val detent: Int = 6000,
)
