/*
 * Ties each of the four analog surfaces of an editable profile to its label, menu location and
 * click source, and gives one way to reach the matching profile field. get reads and set writes
 * one of leftStick, rightStick, leftPad or rightPad, chosen by an exhaustive when over the
 * entries. set hands back the result of copy on the profile. modes picks which analog modes are
 * offered, based only on isStick.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.steamcontroller.AnalogMode
import app.jalmetra.steamcontroller.EditAnalog
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.steamcontroller.ScMenuLocation
import app.jalmetra.steamcontroller.ScSource
import kotlin.enums.EnumEntries

/**
 * The four analog surfaces of a profile, each with its menu location
 * and its click source.
 */
internal enum class AnalogSurface(
    val label: String,
    val isStick: Boolean,
    val location: ScMenuLocation,
    /** Click source of the surface. */
    val clickSource: ScSource,
) {
    LEFT_STICK(
        label = "Left Stick",
        isStick = true,
        location = ScMenuLocation.LEFT_STICK,
        clickSource = ScSource.LEFT_STICK_CLICK,
    ),
    RIGHT_STICK(
        label = "Right Stick",
        isStick = true,
        location = ScMenuLocation.RIGHT_STICK,
        clickSource = ScSource.RIGHT_STICK_CLICK,
    ),
    LEFT_PAD(
        label = "Left Pad",
        isStick = false,
        location = ScMenuLocation.LEFT_PAD,
        clickSource = ScSource.LEFT_PAD_CLICK,
    ),
    RIGHT_PAD(
        label = "Right Pad",
        isStick = false,
        location = ScMenuLocation.RIGHT_PAD,
        clickSource = ScSource.RIGHT_PAD_CLICK,
    ),
    ;

    /**
     * Returns null when the profile holds no analog setting for this surface.
     */
    fun get(p: ScEditableProfile): EditAnalog? =
        when (this) {
            LEFT_STICK -> p.leftStick
            RIGHT_STICK -> p.rightStick
            LEFT_PAD -> p.leftPad
            RIGHT_PAD -> p.rightPad
        }

    /**
     * Passing null clears this surface in the returned copy, while the other three analog fields
     * carry over as they are.
     */
    fun set(p: ScEditableProfile, analog: EditAnalog?): ScEditableProfile =
        when (this) {
            LEFT_STICK -> p.copy(leftStick = analog)
            RIGHT_STICK -> p.copy(rightStick = analog)
            LEFT_PAD -> p.copy(leftPad = analog)
            RIGHT_PAD -> p.copy(rightPad = analog)
        }

    /**
     * Sticks get six modes, including JOYSTICK and FLICK_STICK. Pads get seven, with SCROLL_WHEEL,
     * BUTTON_PAD and DPAD in their place. NONE comes last in both lists, and MOUSE, RADIAL and
     * TOUCH_MENU appear in both.
     */
    fun modes(): List<AnalogMode> =
        if (isStick) {
            listOf(
                AnalogMode.JOYSTICK,
                AnalogMode.MOUSE,
                AnalogMode.FLICK_STICK,
                AnalogMode.RADIAL,
                AnalogMode.TOUCH_MENU,
                AnalogMode.NONE,
            )
        } else {
            listOf(
                AnalogMode.MOUSE,
                AnalogMode.SCROLL_WHEEL,
                AnalogMode.RADIAL,
                AnalogMode.TOUCH_MENU,
                AnalogMode.BUTTON_PAD,
                AnalogMode.DPAD,
                AnalogMode.NONE,
            )
        }

    companion object {
        /**
         * Lists the entries in declaration order: sticks before pads, and left before right.
         */
        val ALL: EnumEntries<AnalogSurface> = entries
    }
}
