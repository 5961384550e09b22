package app.jalmetra.steamcontroller

/**
 * What one source fires at run time: its [output], sent the way its [activator] says. [timingMs] is
 * the activator's hold or repeat time, 0 for the activator's default.
 */
data class Binding(
    val output: ScOutput,
    val activator: EditActivator = EditActivator.REGULAR,
    val timingMs: Int = 0,
)
