package app.jalmetra.powercontrol.metrics

/**
 * A thermal zone reading: temperature in °C and the path it came from.
 */
internal data class TemperatureReading(
    val celsius: Int,
    val path: String,
)
