/*
 * Holds the editable tuning of both sticks as an immutable value, which the dialog replaces as a
 * whole in its MutableState. from reads a profile into this value, applyTo writes it back with the
 * matching setters, and defaults builds the reset values. Each side carries a deadzone, a
 * sensitivity, a deadzone mode and a direction mode.
 */
package app.jalmetra.ui.component.dialog

import com.caltania.inputcontrols.ControlsProfile

internal data class PhysicalStickTuningState(
    val left: StickTuningState,
    val right: StickTuningState,
) {
    /**
     * Writes all eight settings into the given profile, left stick first. directionMode goes to
     * the DigitalMode setters, which match the getters that from reads, so a round trip keeps each
     * field in its place.
     */
    fun applyTo(profile: ControlsProfile) {
        profile.setLeftStickDeadzone(left.deadzone)
        profile.setLeftStickSensitivity(left.sensitivity)
        profile.setLeftStickDeadzoneMode(left.deadzoneMode)
        profile.setLeftStickDigitalMode(left.directionMode)
        profile.setRightStickDeadzone(right.deadzone)
        profile.setRightStickSensitivity(right.sensitivity)
        profile.setRightStickDeadzoneMode(right.deadzoneMode)
        profile.setRightStickDigitalMode(right.directionMode)
    }

    companion object {
        fun from(profile: ControlsProfile): PhysicalStickTuningState =
            PhysicalStickTuningState(
                left = StickTuningState(
                    deadzone = profile.getLeftStickDeadzone(),
                    sensitivity = profile.getLeftStickSensitivity(),
                    deadzoneMode = profile.getLeftStickDeadzoneMode(),
                    directionMode = profile.getLeftStickDigitalMode(),
                ),
                right = StickTuningState(
                    deadzone = profile.getRightStickDeadzone(),
                    sensitivity = profile.getRightStickSensitivity(),
                    deadzoneMode = profile.getRightStickDeadzoneMode(),
                    directionMode = profile.getRightStickDigitalMode(),
                ),
            )

        /**
         * Gives both sticks the same values: deadzone 0.15f, sensitivity 1.0f, and the profile's
         * default deadzone and digital modes. None of these values is read from a profile.
         */
        fun defaults(): PhysicalStickTuningState =
            PhysicalStickTuningState(
                left = StickTuningState(
                    deadzone = 0.15f,
                    sensitivity = 1.0f,
                    deadzoneMode = ControlsProfile.DEFAULT_STICK_DEADZONE_MODE,
                    directionMode = ControlsProfile.DEFAULT_STICK_DIGITAL_MODE,
                ),
                right = StickTuningState(
                    deadzone = 0.15f,
                    sensitivity = 1.0f,
                    deadzoneMode = ControlsProfile.DEFAULT_STICK_DEADZONE_MODE,
                    directionMode = ControlsProfile.DEFAULT_STICK_DIGITAL_MODE,
                ),
            )
    }
}
