package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Editable form of one action set. [buttons] is keyed by [ScSource] name; a source without an
 * entry, or with an INHERIT entry, keeps the base profile's binding, and a null stick, pad or
 * trigger keeps the base profile's too.
 */
@Serializable
data class ScEditableProfile(
    val name: String = "",
    val buttons: Map<String, EditBinding> = emptyMap(),
    val leftStick: EditAnalog? = null,
    val rightStick: EditAnalog? = null,
    val leftPad: EditAnalog? = null,
    val rightPad: EditAnalog? = null,
    val leftTrigger: EditTrigger? = null,
    val rightTrigger: EditTrigger? = null,
    val gyro: EditGyro = EditGyro(),
    val haptics: EditHaptics = EditHaptics(),
) {
    /** Names of the sources this set binds itself (a layer overrides only these), sorted. */
    fun definedSources(): JsonElement =
        JsonArray(buttons.filterValues { it.kind != OutputKind.INHERIT }.keys.sorted().map { JsonPrimitive(it) })

    /** This set over [base]: its own bindings replace the base's, NONE removes one. */
    fun toScProfile(base: ScProfile): ScProfile {
        val bound = base.buttons.toMutableMap()
        for ((name, binding) in buttons) {
            val source = ScSource.entries.firstOrNull { it.name == name } ?: continue
            when (binding.kind) {
                OutputKind.INHERIT -> Unit
                OutputKind.NONE -> bound.remove(source)
                else -> bound[source] = binding.toBinding()
            }
        }
        return base.copy(
            name = name.ifBlank { base.name },
            buttons = bound,
            leftStick = leftStick?.toPadMode() ?: base.leftStick,
            rightStick = rightStick?.toPadMode() ?: base.rightStick,
            leftPad = leftPad?.toPadMode() ?: base.leftPad,
            rightPad = rightPad?.toPadMode() ?: base.rightPad,
            leftTrigger = leftTrigger ?: base.leftTrigger,
            rightTrigger = rightTrigger ?: base.rightTrigger,
            gyro = gyro,
            haptics = haptics,
        )
    }

    companion object {
        /** The virtual gamepad's buttons by index, as the binding picker lists them. */
        val GAMEPAD_BUTTONS: Map<Int, String> = linkedMapOf(
            0 to "Pad A", 1 to "Pad B", 2 to "Pad X", 3 to "Pad Y", 4 to "Pad LB", 5 to "Pad RB",
            6 to "Pad Back", 7 to "Pad Start", 8 to "Pad L3", 9 to "Pad R3",
        )

        fun from(p: ScProfile): ScEditableProfile = ScEditableProfile(
            name = p.name,
            buttons = p.buttons.entries.associate { (source, binding) -> source.name to EditBinding.from(binding) },
            leftStick = EditAnalog.from(p.leftStick),
            rightStick = EditAnalog.from(p.rightStick),
            leftPad = EditAnalog.from(p.leftPad),
            rightPad = EditAnalog.from(p.rightPad),
            leftTrigger = p.leftTrigger,
            rightTrigger = p.rightTrigger,
            gyro = p.gyro,
            haptics = p.haptics,
        )
    }
}
