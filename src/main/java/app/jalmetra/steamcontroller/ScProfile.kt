package app.jalmetra.steamcontroller

/**
 * Run-time form of one action set: what each source fires, what each stick and pad does, and the
 * trigger, gyro and haptics settings. A source with no entry in [buttons] fires nothing.
 */
data class ScProfile(
    val name: String = "",
    val buttons: Map<ScSource, Binding> = emptyMap(),
    val leftStick: PadMode = PadMode.None,
    val rightStick: PadMode = PadMode.None,
    val leftPad: PadMode = PadMode.None,
    val rightPad: PadMode = PadMode.None,
    val leftTrigger: EditTrigger = EditTrigger(),
    val rightTrigger: EditTrigger = EditTrigger(),
    val gyro: EditGyro = EditGyro(),
    val haptics: EditHaptics = EditHaptics(),
) {
    companion object {
        private val GAMEPAD = listOf(
            ScSource.A, ScSource.B, ScSource.X, ScSource.Y, ScSource.LEFT_BUMPER, ScSource.RIGHT_BUMPER,
            ScSource.BACK, ScSource.START, ScSource.LEFT_STICK_CLICK, ScSource.RIGHT_STICK_CLICK,
        )
        private val DPAD = listOf(ScSource.DPAD_UP, ScSource.DPAD_DOWN, ScSource.DPAD_LEFT, ScSource.DPAD_RIGHT)

        /**
         * The controller as a plain gamepad: face, bumper, menu and stick-click buttons on the pad
         * buttons of [ScEditableProfile.GAMEPAD_BUTTONS], the d-pad on the pad's d-pad, sticks on
         * sticks, triggers on L2/R2 and the right pad as a mouse.
         */
        fun default(): ScProfile = ScProfile(
            name = "Gamepad",
            buttons = GAMEPAD.mapIndexed { i, s -> s to Binding(ScOutput.GamepadButton(i)) }.toMap() +
                DPAD.mapIndexed { i, s -> s to Binding(ScOutput.GamepadDpad(i)) },
            leftStick = PadMode.Joystick(Stick.LEFT),
            rightStick = PadMode.Joystick(Stick.RIGHT),
            rightPad = PadMode.Mouse(1f),
            leftTrigger = EditTrigger(TriggerAxis.GAMEPAD_L2),
            rightTrigger = EditTrigger(TriggerAxis.GAMEPAD_R2),
        )
    }
}
