package app.jalmetra.steamcontroller

/** A radial or touch menu that set [setId] puts on [location], with its slots' labels. */
data class MenuDescriptor(
    val setId: String,
    val location: ScMenuLocation,
    val labels: List<String>,
) {
    companion object {
        /** Every menu of [config], its labels with [overrides] applied, set by set. */
        fun of(config: ScConfig, overrides: List<MenuLabelOverride>): List<MenuDescriptor> =
            config.sets.flatMap { (setId, p) ->
                listOf(
                    ScMenuLocation.LEFT_PAD to p.leftPad, ScMenuLocation.RIGHT_PAD to p.rightPad,
                    ScMenuLocation.LEFT_STICK to p.leftStick, ScMenuLocation.RIGHT_STICK to p.rightStick,
                ).mapNotNull { (location, mode) ->
                    val slots = when (mode) {
                        is PadMode.RadialMenu -> mode.slots
                        is PadMode.TouchMenu -> mode.slots
                        else -> return@mapNotNull null
                    }
                    val labels = slots.mapIndexed { i, s ->
                        overrides.lastOrNull { it.setId == setId && it.location == location.name && it.slot == i }?.label
                            ?: s?.label.orEmpty()
                    }
                    MenuDescriptor(setId, location, labels)
                }
            }
    }
}
